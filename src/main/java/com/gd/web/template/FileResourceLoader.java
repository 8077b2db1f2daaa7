package com.gd.web.template;

import com.gd.magic.MagicFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Velocity loader that reads templates from files under the application's real path and rejects
 * names that resolve outside it.
 */
public class FileResourceLoader extends ResourceLoader
{
     /**
      * Read once when the loader is constructed.
      */
     private String rootPath = MagicFactory.getAppContext().getRealPath("");
    
    
    private InputStream openStream(String name)
    {
        try
        {
            File file = resolveFile(name);
            // Missing, unreadable or out-of-root files give null, which getResourceStream turns
            // into ResourceNotFoundException.
            if (file == null || !file.canRead()) return null;
            
            return  new BufferedInputStream( new FileInputStream(file.getAbsolutePath()));
        }
        catch (FileNotFoundException fnfe)
        {
            return null;
        }
    }

    /**
     * With an empty root the name is used as given. Otherwise one leading slash is dropped, so
     * "/a/b.vm" maps to <root>/a/b.vm and not to an absolute path. Returns null when the result
     * lies outside the root.
     */
    private File resolveFile(String name){
    	File file = null;
    	if("".equals(rootPath)){
    		file = new File(name);
    	}else{
    		if(name.startsWith("/")){
    			name = name.substring(1);
    		}
    		file = new File(rootPath,name);
    		if(rootPath!=null && !isInsideRoot(file)){
    			return null;
    		}
    	}
    	return file;
    	
    }

    /**
     * Canonical paths are compared, so ".." segments and symbolic links are resolved before the
     * check. The separator is appended so that a sibling such as "/app2" does not count as inside
     * root "/app". An IOException counts as outside.
     */
    private boolean isInsideRoot(File file){
    	try{
    		String base = new File(rootPath).getCanonicalPath();
    		String target = file.getCanonicalPath();
    		if(target.equals(base)){
    			return true;
    		}
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return target.startsWith(prefix);
    	}catch(IOException e){
    		return false;
    	}
    }
    
    /**
     * Get the last modified time of the resource's file.
     *
     * @param resource the resource to check
     * @return The time the resource's source was modified, or 0 if it cannot be read.
     */

    public long getLastModified(Resource resource){
    	// Uses the same resolution as loading, so the timestamp belongs to the file that was read.
    	File file = resolveFile(resource.getName());
    	
        if (file != null && file.canRead())
        {
            return file.lastModified();
        }
        return 0; //the file is missing or unreadable
    }
    /**
     * Get an InputStream so that the Runtime can build a
     * template with it.
     *
     * @param name name of template to fetch bytestream of
     * @return InputStream containing the template
     * @throws org.apache.velocity.exception.ResourceNotFoundException if template not found
     *              in file resource path.
     */

    public InputStream getResourceStream(String name)
            throws ResourceNotFoundException
    {
       
       /*
        *    catch null and empty names
        */

        if (StringUtils.isEmpty(name))
        {
            throw new ResourceNotFoundException ("Need to specify a file name or file path!");
        }

        if (name == null || name.length() == 0)
        {
            String msg = "File resource error : argument " + name + " contains .. and may be trying to access "
                          + "content outside of template root.  Rejected.";

            throw new ResourceNotFoundException ( msg );
        }

       /*
        * here we might have an inputstream, so return it
        */
       InputStream result = openStream(name );
       if( result != null )
        {
            return result;
        }
       /*
        *  if we get this far, we are sunk.
        */

        throw new ResourceNotFoundException (
                "FileResourceLoader : cannot find " + name );
    }

    /**
     *  @see org.apache.velocity.runtime.resource.loader.ResourceLoader#init(org.apache.commons.collections.ExtendedProperties)
     */
    public void init(ExtendedProperties configuration) {
        
    }

    /**
     * Check if the resource was modified.
     *
     * @param resource the resource to check
     * @return true if source was modify or cannot be read, else return false.
     */
    public boolean isSourceModified(Resource resource)
    {
        // Starts as true, so a missing or out-of-root file triggers a reload attempt instead of
        // serving the cached copy.
        boolean modified = true;
        File file = resolveFile(resource.getName());
        if(file!=null&&file.exists()&&file.canRead()){
        	// Any difference counts as a change, not only a newer time.
        	modified = (file.lastModified()!=resource.getLastModified());
        }
        return modified;
    }
}
