/*
 * Holds the key-value pairs of one .properties file, with an optional parent bundle consulted for
 * keys the file lacks. Values are returned raw when no data is given, otherwise run through a
 * MessageFormat compiled on first use and cached per key; reload rereads the file and drops the
 * cached formats.
 */
package com.gd.magic.i18n;

import com.gd.magic.MagicException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MagicBundle
{

    File resourceFile;

    long lastModified; // last modified time of resourceFile when loaded

    MagicBundle parent;

    private Map<String, String> values = new HashMap<String, String>();
    private Map<String, MessageFormat> formats = new HashMap<String, MessageFormat>();

    public MagicBundle(File sourceFile) throws IOException
    {
        resourceFile = sourceFile;
        lastModified = sourceFile.lastModified();
        reload();
    }

    public Enumeration<String> getKeys()
    {
        return new KeyEnumeration(values.keySet(), parent != null ? parent.getKeys() : null);
    }

    public File getResourceFile()
    {
        return resourceFile;
    }

    public String getStringValue(String key, Object data)
    {
        String result = values.get(key);
        if (result != null)
        {
            // Without data the stored text is returned unformatted, so quotes and braces stay as
            // written.
            if (data == null)
            {
                return result;
            }
            MessageFormat messageFormat = formats.get(key);
            if (messageFormat == null)
            {
                messageFormat = new MessageFormat(result);
                formats.put(key, messageFormat);
            }
            // A collection supplies its elements as arguments, an array is used as is, and any
            // other value becomes the single argument {0}; e.g. Hello {0} with Bob gives Hello
            // Bob.
            if (data instanceof Collection)
            {
                data = ((Collection) data).toArray();
            }
            else if (!data.getClass().isArray())
            {
                data = new Object[] { data };
            }
            return messageFormat.format(data);
        }
        if (parent != null)
        {
            return parent.getStringValue(key, data);
        }
        // A key absent from the whole parent chain comes back as itself.
        return key;
    }

    void reload()
    {
        Properties p = new Properties();
        InputStream in = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(resourceFile));
            p.load(in);
            // Values and formats are replaced together so no format compiled from old text
            // survives a reload; a read failure surfaces as MagicException and leaves the previous
            // values in place.
            this.values = new HashMap<String, String>((Map) p);
            this.formats = new HashMap<String, MessageFormat>();
        }
        catch (Exception e1)
        {
            throw new MagicException(e1);
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception e2)
            {
            }
        }
    }

    public void setParent(MagicBundle parent)
    {
        this.parent = parent;
    }
}
