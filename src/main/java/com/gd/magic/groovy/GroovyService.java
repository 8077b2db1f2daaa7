/*
 * Compiles Groovy source text into script classes through a GroovyLoader, caches one class per
 * distinct text, and runs them with a Binding. onCreate builds the loader from the configured
 * script and test directories. startLoader starts the loader only when the script directory exists
 * and the system property dynagroovy is "true". checkScripts triggers reloads once the loader has
 * started.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ServiceLifecyle;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * a service to compile and run groovy scripts via the GroovyLoader
 */
public class GroovyService implements Service, ServiceLifecyle {

	Logger log = Logger.getLogger(GroovyService.class);
	File scriptDir;
	GroovyLoader loader;
	/**
	 * Keyed by the full script text; entries are never removed.
	 */
	ConcurrentHashMap<String, Class> classCache = new ConcurrentHashMap();

	public void checkScripts() {
		if (loader.started) loader.reloadChangedScripts();
	}

	private Class getScriptClass(String txt) {
		Class cls = null;
		// The lock is taken only on a miss, and the second lookup inside it stops two threads from
		// compiling the same text twice.
		if ((cls = classCache.get(txt)) == null) {
			synchronized (classCache) {
				if ((cls = classCache.get(txt)) == null) {
					try {
						// Encodes with the compiler's source encoding so the loader decodes the
						// text unchanged.
						cls = loader.parseClass(new ByteArrayInputStream(txt.getBytes(loader.compilerConfig.getSourceEncoding())));
					} catch (CompilationFailedException e) {
						throw new MagicException(e);
					} catch (UnsupportedEncodingException e) {
						throw new MagicException(e);
					}
					classCache.put(txt, cls);
				}
			}
		}

		return cls;
	}

	public Script createScriptObj(String txt) {
		return InvokerHelper.createScript(getScriptClass(txt), new Binding());
	}

	/* return a stub object with an entity metaclass for the given class */
	public Object createStubForEntity(Class clazz) {
		try {
			// Each call compiles a new EntityStub class and sets its metaclass to an
			// EntityMetaClass built for clazz.
			Class entityStub = loader.parseClass("public class EntityStub{}");
			InvokerHelper.getMetaRegistry().setMetaClass(entityStub, new EntityMetaClass(clazz));
			return entityStub.newInstance();
		} catch (Exception e) {
			throw new MagicException(e);
		}
	}

	public GroovyLoader getGroovyLoader() {
		return loader;
	}

	public void onCreate() {
		try {
			URL[] sources = new URL[2];
			String s;
			// Relative defaults are resolved to real paths through the application context.
			if ((s = MagicFactory.getHelper().getProperty("groovy_path")) == null) s = "../groovy";

			scriptDir = new File(MagicFactory.getAppContext().getRealPath(s));
			sources[0] = scriptDir.toURI().toURL();

			if ((s = MagicFactory.getHelper().getProperty("groovy_test_path")) == null) s = "../../test/groovy";

			sources[1] = new File(MagicFactory.getAppContext().getRealPath(s)).toURI().toURL();

			// Both directories sit on a URL loader that becomes the GroovyLoader's parent, so
			// classes found there are visible to compiled scripts.
			URLClassLoader groovyUrls = new URLClassLoader(sources, getClass().getClassLoader());

			loader = new GroovyLoader(scriptDir, groovyUrls);
		} catch (MalformedURLException e) {
			throw new MagicException(e);
		}
	}

	public void onShutdown() {
	}

	public Object runScript(String txt) {
		return runScript(txt, new Binding());
	}

	public Object runScript(String txt, Binding binding) {
		// A null binding becomes an empty one.
		if (binding == null) binding = new Binding();
		Script res = InvokerHelper.createScript(getScriptClass(txt), binding);
		return res.run();
	}

	public void startLoader() {

		/* start scanner */
		if (scriptDir.exists() && "true".equals(System.getProperty("dynagroovy"))) {

			loader.startLoader();
		}
	}
}
