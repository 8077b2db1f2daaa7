/*
 * Loads the class named by the first argument through the dynamic loader, installed as the
 * thread's context loader, and calls its static main with an empty array.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicFactory;

import java.lang.reflect.Method;

public class GroovyMain {

	public static void main(String[] args) throws Exception{
		if (args.length == 0){
			System.out.println("must specify script");
			return;
		}
		
		String name = args[0];
		
		Thread.currentThread().setContextClassLoader(MagicFactory.getDynaLoader());
		Class clazz = Thread.currentThread().getContextClassLoader().loadClass(name);
		
		Method main = clazz.getDeclaredMethod("main", String[].class);
		main.invoke(null, new Object[]{new String[]{}});
	}
}
