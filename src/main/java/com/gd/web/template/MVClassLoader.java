/*
 * Velocity classpath loader that looks a template up through the thread's context class loader
 * first and, if that finds nothing, through the loader of this class.
 */
package com.gd.web.template;

import java.io.InputStream;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class MVClassLoader extends ClasspathResourceLoader
{
	public synchronized InputStream getResourceStream( String name )
	throws ResourceNotFoundException
	{
		InputStream result = null;
		if (name == null || name.length() == 0)
		{
			throw new ResourceNotFoundException ("No template name provided");
		}
		// ClassLoader resource names take no leading slash, so one would make the lookup miss.
		if(name.startsWith("/")){
			name = name.substring(1);
		}
		try
		{
			// try the thread's context class loader first
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			result = classLoader.getResourceAsStream(name);
			//if didn't find in webapp app class Loader, use their own classLoader
			if (result == null)
			{
				result = this.getClass().getClassLoader().getResourceAsStream(name);
			}
		}
		catch( Exception fnfe )
		{
			throw new ResourceNotFoundException(fnfe.getMessage());
		}
		
		// Null when neither loader has the resource; no ResourceNotFoundException is thrown then.
		return result;
	}
}
