/*
 * Loads message bundles from .properties files on the context class path and caches them in a
 * concurrent map shared by every lookup. A bundle for a locale is built as a chain: the base file,
 * then files suffixed with language, country and variant, each found file taking the previously
 * found one as parent, so lookups fall back from specific to general. When none of the requested
 * locale's files exist, the default locale's files are tried instead. getString returns the key
 * itself when no bundle exists, and checkPropertyFiles reloads bundles whose files changed on
 * disk.
 */
package com.gd.magic.i18n;

import com.gd.magic.MagicException;
import com.gd.magic.Service;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class I18nService implements Service
{
    static Logger log = Logger.getLogger(I18nService.class);
    
    /**
     * Prints the bundle names that would be tried for the base name exception under the default
     * locale.
     */
    public static void main(String[] args)
    {
        Vector bundleNames = new I18nService().localeSuffixes("exception", Locale.getDefault());
        for (Iterator iter = bundleNames.iterator(); iter.hasNext();)
        {
            String element = (String) iter.next();
            System.out.println(element);
        }
    }

    private Map<String, MagicBundle> bundles = new ConcurrentHashMap<String, MagicBundle>();

    /**
     * Builds names from most general to most specific; for base exception and zh_CN it gives
     * exception_zh, exception_zh_CN. An empty language still leaves its underscore, so country US
     * alone gives exception__US, and an empty locale gives no names.
     */
    private Vector localeSuffixes(String baseName, Locale thisLocale)
    {
        Vector<String> result = new Vector<String>(3);

        String lang = thisLocale.getLanguage();
        int langLength = lang.length();
        String country = thisLocale.getCountry();
        int countryLength = country.length();
        String variant = thisLocale.getVariant();
        int variantLength = variant.length();

        if (langLength + countryLength + variantLength == 0)
        {
            return result;
        }

        StringBuffer strBuf = new StringBuffer(baseName);

        strBuf.append('_');
        strBuf.append(lang);
        if (langLength > 0)
        {
            result.addElement(strBuf.toString());
        }

        if (countryLength + variantLength == 0)
        {
            return result;
        }

        strBuf.append('_');
        strBuf.append(country);
        if (countryLength > 0)
        {
            result.addElement(strBuf.toString());
        }

        if (variantLength == 0)
        {
            return result;
        }

        strBuf.append('_');
        strBuf.append(variant);
        result.addElement(strBuf.toString());

        return result;
    }

    public void checkPropertyFiles()
    {
        Collection bundleCollection = bundles.values();
        for (Iterator iter = bundleCollection.iterator(); iter.hasNext();)
        {
            MagicBundle bundle = (MagicBundle) iter.next();
            File f = bundle.getResourceFile();
            // Bundles whose file is missing are kept as loaded; any timestamp difference, earlier
            // or later, triggers a reload.
            if (f.exists())
            {
                if (f.lastModified() != bundle.lastModified)
                {
                    bundle.reload();
                }
            }
        }
    }

    private MagicBundle loadBundleFile(String fullName, MagicBundle parent)
    {
        // Dots in the name become path separators, so a.b_fr is read from a/b_fr.properties; a
        // missing resource yields null rather than an error.
        String resourceName = fullName.replace('.', '/') + ".properties";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader.getResource(resourceName);
        if (url == null)
        {
            return null;
        }
        try
        {
            // Plus signs are escaped before decoding because URLDecoder would otherwise turn them
            // into spaces.
            String path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
            MagicBundle bundle = new MagicBundle(new File(path));
            if (parent != null)
            {
                bundle.setParent(parent);
            }
            return bundle;
        }
        catch (IOException nfe)
        {
            throw new MagicException(nfe);
        }
    }

    private MagicBundle getOrLoadBundle(String fullName, MagicBundle parent)
    {
        MagicBundle result = bundles.get(fullName);
        if (result == null)
        {
            // The map is rechecked under its lock so concurrent first requests load a file once; a
            // missing file is not cached and is searched again on each miss, and a cached bundle
            // keeps the parent it was first loaded with.
            synchronized (bundles)
            {
                result = bundles.get(fullName);
                if (result == null)
                {
                    result = loadBundleFile(fullName, parent);
                    if (result != null)
                    {
                        bundles.put(fullName, result);
                    }
                }
            }
        }
        return result;
    }

    public MagicBundle getBundle(String baseName)
    {
        return getBundle(baseName, null);
    }

    public MagicBundle getBundle(String baseName, Locale locale)
    {
        if (locale == null)
        {
            locale = Locale.getDefault();
        }

        // The cache key is the base name plus the locale string, e.g. exception_zh_CN; when the
        // locale string is empty but a variant exists, three underscores precede the variant.
        String fullName = baseName;
        String loc = locale.toString();
        if (loc.length() > 0)
        {
            fullName += "_" + locale.toString();
        }
        else if (locale.getVariant().length() > 0)
        {
            fullName += "___" + locale.getVariant();
        }
        MagicBundle bundle = bundles.get(fullName);
        if (bundle == null)
        {
            synchronized (bundles)
            {
                bundle = bundles.get(fullName);
                if (bundle == null)
                {
                    bundle = findBundle(fullName, baseName, locale);
                    if (bundle != null)
                    {
                        bundles.put(fullName, bundle);
                    }
                }
            }
        }
        return bundle;
    }

    private MagicBundle findBundle(String fullName, String baseName, Locale locale)
    {
        Locale defaultLocale = Locale.getDefault();
        MagicBundle fallback = null;
        MagicBundle result = null;
        try
        {
            result = fallback = getOrLoadBundle(baseName, null);

            Vector localeNames = localeSuffixes(baseName, locale);
            Vector bundleNamesStart = new Vector(3);

            // A base file with no locale names counts as found; otherwise found means at least one
            // suffixed file exists.
            boolean found = (fallback != null && localeNames.size() == 0);
            if (!found)
            {
                result = fallback;
                for (int i = 0; i < localeNames.size(); i++)
                {
                    MagicBundle bundle = getOrLoadBundle((String) localeNames.elementAt(i), result);

                    bundleNamesStart.addElement(bundle);
                    if (bundle != null)
                    {
                        result = bundle;
                        found = true;
                    }
                }
            }

            if (!found)
            {
                result = fallback;
                Vector defaultLocaleNames = localeSuffixes(baseName, defaultLocale);
                for (int i = 0; i < defaultLocaleNames.size(); i++)
                {
                    String defaultLocaleName = (String) defaultLocaleNames.elementAt(i);
                    // Stops at the first default-locale name already tried above; with request
                    // fr_FR and default fr_CA, exception_fr is already listed, so the loop ends
                    // before exception_fr_CA.
                    if (localeNames.contains(defaultLocaleName))
                    {
                        break;
                    }
                    MagicBundle bundle = getOrLoadBundle(defaultLocaleName, result);
                    if (bundle != null)
                    {
                        result = bundle;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // MagicException passes through unchanged; any other exception is wrapped in one.
            throw ex instanceof MagicException ? (MagicException) ex : new MagicException(ex);
        }
        return result;
    }

    public String getString(String src, Locale locale, String key)
    {
        return getString(src, locale, key, null);
    }

    public String getString(String src, Locale locale, String key, Object obj)
    {
        MagicBundle bundle = getBundle(src, locale);
        if (bundle == null)
        {
            // Without any bundle the key itself is returned, so callers get the key instead of
            // null.
            return key;
        }
        return bundle.getStringValue(key, obj);
    }
    public String getString(String src, String key)
    {
        // The Object[] cast selects the four-argument overload with no format data and the default
        // locale.
        return getString(src, null, key, (Object[]) null);
    }
	public String getString(String src, String key, Object obj)
	{
		return getString(src, null, key, obj);
	}

}
