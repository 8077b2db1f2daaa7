package com.gd.web.template;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.ResourceManagerImpl;

/**
 * Resolves template names relative to the template currently being rendered.
 */
public class RelativeResourceManager extends ResourceManagerImpl {

    
    /**
     * Per-thread pair. Slot 0 holds the name as requested and slot 1 the name with the current
     * template's directory prefixed. Both null means no rewrite is pending.
     */
    ThreadLocal<String[]> templateNames = new ThreadLocal<String[]>(){
    	protected String[] newNames(){
    		return new String[2];
    	}
    	protected String[] initialValue(){
    		return newNames();
		}
    };

    /**
     * This is the master routine for retrieving a resource by name.
     * <br>
     * @param resourceName Name of template or content resource
     * @param resourceType Type of resource (ResourceManager.RESOURCE_CONTENT, ResourceManager.RESOURCE_TEMPLATE, etc.)
     * @param encoding  Character encoding to use for the content.  If null,
     * then the default for this configuration in used.
     */
    public synchronized Resource getResource( String resourceName, int resourceType, String encoding )
        throws ResourceNotFoundException, ParseErrorException, Exception
    {

    	String[] tnames = templateNames.get();
        /*
         * names left from the previous relative lookup: replace the
         * requested name on the context with the resolved one
         */

        if ( tnames[0] != null )
        {
            // On the next lookup, if the context's top template name is still the requested name,
            // it is swapped for the resolved one. Later relative lookups then use the right
            // directory.
            MVContext context = (MVContext) VelocityService.getCurrentContext();
            Resource currentResource = context.getCurrentResource();
            /*
             * if we don't have a currentResource, we can't be here
             * from getTemplate(), so must be invocation from elsewhere, so don't
             * mess with the names
             */

            if ( currentResource != null && context.getCurrentTemplateName().equals(tnames[0]) )
            {
                context.popCurrentTemplateName();
                context.pushCurrentTemplateName( tnames[1] );
            }

            // Cleared whether or not the swap happened, so a pair applies only to the next lookup.
            tnames[0] = null;
            tnames[1] = null;
        }

        /*
         *  if it starts with a /, then just treat like
         *  a normal template, else figure out the path and
         *  store that for use in this parsing.
         */

        if ( !resourceName.startsWith("/") )
        {
            // A relative name gets the current template's directory prefixed: current
            // "admin/list.vm" with "row.vm" gives "admin/row.vm". A current name without a slash
            // leaves the name as it is.
            MVContext context = (MVContext) VelocityService.getCurrentContext();
            String currentTemplateName = context.getCurrentTemplateName();
            if ( currentTemplateName != null )
            {
                int slashIndex = currentTemplateName.lastIndexOf( "/" );
                if ( slashIndex >= 0 )
                {
                    String path = currentTemplateName.substring( 0, slashIndex+1 );
                    tnames[0] = resourceName;

                    resourceName = path + resourceName;

                    tnames[1] = resourceName;

                }
            }

        }
        
        // The method is synchronized, so lookups from all threads go through here one at a time.
        return super.getResource( resourceName, resourceType, encoding );
    }

}
