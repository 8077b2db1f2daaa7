/*
 * Compiles Groovy sources under a root directory into classes, gives each top-level class a
 * metaclass, and keeps a ScriptCacheEntry per dotted class name holding file, timestamp, bytecode,
 * inner classes and dependencies. startLoader fills that cache, either from configured entity
 * names or a directory scan, then compiles it all, parses dependencies and hands domain classes to
 * EjbService. reloadChangedScripts later compares file timestamps with the cached ones. It
 * hot-swaps a single changed script through Instrumentation when the agent enabled it, and
 * otherwise recompiles the changed scripts with every entry reachable through their dependencies
 * and reconfigures entity classes. Each compile runs a CompilationUnit whose classgen callback is
 * either MyClassCollector, which defines classes and fills cache entries, or SwapCollector, which
 * only captures bytecode.
 */
package com.gd.magic.groovy;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.encrypt.TriDes;
import com.gd.magic.kernel.ServiceDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.IntegerUtil;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.groovy.GroovyBugError;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * a classloader to dynamic load groovy sources, changed scripts are
 * recompiled, or hot-swapped when the agent enables it
 */
public class GroovyLoader extends GroovyClassLoader {

	Logger log = Logger.getLogger(GroovyLoader.class);
	File root;
	ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
	/**
	 * Keyed by dotted top-level class name. It is written by scanScripts, startLoader and
	 * MyClassCollector.createClass, and read by reloadChangedScripts and collectDependencies.
	 */
	Map<String, ScriptCacheEntry> cacheEntries = new HashMap();
	/**
	 * Both this and instrumentation are set by startLoader through reflection and cleared there
	 * when the agent lookup fails.
	 */
	boolean hotswapEnabled;
	Instrumentation instrumentation;

	ThreadLocal<ClassCollector> currentCollector = new ThreadLocal();
	CompilerConfiguration compilerConfig = new CompilerConfiguration();
	GroovyConfig groovyConfig = new GroovyConfig();

	public GroovyLoader(File root, ClassLoader parentLoader) {
		super(parentLoader);
		// GroovyService encodes script text with this same encoding, so the bytes it passes decode
		// as written.
		compilerConfig.setSourceEncoding(MagicFactory.getHelper().getEncoding());
		this.root = root;
	}

	/* collect a domain & all of it's relates */
	private void collectDependencies(Map<String, ScriptCacheEntry> tobeReload, ScriptCacheEntry entry) {

		if (entry.dependencies.isEmpty()) return;

		ScriptCacheEntry ref = null;

		for (String className : entry.dependencies.keySet()) {

			// Skipping names already present ends recursion on cycles: with A depending on B and B
			// on A, B is added, then A is found in the map and skipped.
			if (tobeReload.containsKey(className)) continue;

			// Dependency names without a cache entry are ignored.
			ref = cacheEntries.get(className);
			if (ref != null) {
				tobeReload.put(className, ref);
				collectDependencies(tobeReload, ref);
			}

		}

	}

	@Override
	protected MyClassCollector createCollector(CompilationUnit unit, SourceUnit su) {
		// A fresh InnerLoader per compilation lets a recompiled script define a class name that an
		// earlier loader already defined, since one loader cannot define the same name twice.
		InnerLoader loader = (InnerLoader) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new InnerLoader(GroovyLoader.this);
			}
		});
		return new MyClassCollector(loader, unit, su);
	}

	protected ClassCollector createSwapCollector(ScriptCacheEntry entry, CompilationUnit unit, SourceUnit su) {
		InnerLoader loader = (InnerLoader) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new InnerLoader(GroovyLoader.this);
			}
		});

		return new SwapCollector(entry, loader, unit, su);
	}

	private boolean redefineClasses(ScriptCacheEntry entry) {
		// mainClass comes from an earlier normal compile and swapCode from SwapCollector; without
		// either, false makes the caller fall back to a full recompile.
		if (entry == null || entry.mainClass == null || entry.swapCode == null) return false;

		/* ClassDefinitions */
		ClassDefinition cds[] = new ClassDefinition[1 + entry.swapClassCodes.size()];
		// Slot 0 holds the top-level class and slots 1..n the inner classes in map order; with two
		// swapped inner classes the array has length 3.
		cds[0] = new ClassDefinition(entry.mainClass, entry.swapCode);

		/* innner classes */
		Iterator<Map.Entry<Class, byte[]>> it = entry.swapClassCodes.entrySet().iterator();
		for (int i = 1; i < cds.length; i++) {
			Map.Entry<Class, byte[]> en = it.next();
			cds[i] = new ClassDefinition(en.getKey(), en.getValue());
		}

		try {
			// Replaces the bytecode of already loaded classes in place. Any exception, for example
			// a change the JVM refuses to redefine such as an added method, yields false.
			instrumentation.redefineClasses(cds);
			log.debug("hotswap " + entry.className + " successfully");
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public Class parseClass(GroovyCodeSource gcs, boolean shouldCacheSource) throws CompilationFailedException {
		CompilationUnit unit = new CompilationUnit(compilerConfig, null, this);

		SourceUnit su = null;
		// Text without a backing file, such as scripts passed by GroovyService, is added by name
		// and stream; file sources let the collector find or create a cache entry.
		if (gcs.getFile() == null) su = unit.addSource(gcs.getName(), gcs.getInputStream());
		else su = unit.addSource(gcs.getFile());

		MyClassCollector collector = createCollector(unit, su);
		// Every generated class then passes through MyClassCollector.createClass, which defines it
		// and records it in its cache entry.
		unit.setClassgenCallback(collector);
		// Compilation stops at CLASS_GENERATION, the phase in which the callback receives each
		// class's bytecode.
		unit.compile(Phases.CLASS_GENERATION);
		Collection<Class> classes = collector.getLoadedClasses();

		/* register metaclass */
		Class clazz = null;

		Set<Class> dyn = new HashSet();
		for (Iterator it = classes.iterator(); it.hasNext();) {
			clazz = (Class) it.next();
			/* not an innerclass */
			if (clazz.getName().indexOf('$') < 0) {
				registerMetaClass(clazz, dyn);
			}
		}

		//关联自己的依赖
		DependencyParser.parseDependency(collector.entries, cacheEntries);

		// Domain classes gathered by registerMetaClass go to the EJB service for initialisation;
		// the call is skipped when there are none.
		if (!dyn.isEmpty()) {
			MagicFactory.getService(EjbService.class).initDynaClasses(dyn);
		}

		// Null when no compiled class passed the collector's main-class test.
		return collector.mainClass;
	}

	private Collection<ScriptCacheEntry> compileEntries(Map<String, ScriptCacheEntry> toCompile, Set dyn) throws CompilationFailedException {

		// All entries go into one unit so sources that reference each other resolve together. dyn
		// receives the domain classes, and the result holds the entries of the top-level classes
		// produced.
		CompilationUnit unit = new CompilationUnit(compilerConfig, null, this);
		SourceUnit su = null;
		for (ScriptCacheEntry en : toCompile.values()) {
			su = unit.addSource(en.file);
		}

		MyClassCollector collector = createCollector(unit, su);
		unit.setClassgenCallback(collector);
		unit.compile(Phases.CLASS_GENERATION);
		Collection<Class> classes = collector.getLoadedClasses();

		Class clazz = null;
		for (Iterator it = classes.iterator(); it.hasNext();) {
			clazz = (Class) it.next();
			if (clazz.getName().indexOf('$') < 0) {
				registerMetaClass(clazz, dyn);
			}
		}

		return collector.entries;
	}

	public Class parseClassName(String className) throws IOException, ClassNotFoundException {
		// Without a root there is no directory to look in.
		if (root == null) throw new ClassNotFoundException(className);

		// On a '/' system, "com.x.Foo" becomes root/com/x/Foo.groovy.
		className = className.replace('.', File.separatorChar);
		File file = new File(root, className + ".groovy");
		return parseClass(file);
	}

	private void scanScripts(File pwd, int offset) {
		// Recurses into subdirectories; offset is the root path length plus one separator, and it
		// stays the same at every depth.
		File[] files = pwd.listFiles();
		// listFiles gives null for a non-directory or an I/O error.
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) scanScripts(f, offset);
			if (f.getName().endsWith(".groovy")) {
				// 7 is the length of ".groovy". With root "/app/g" (offset 7), "/app/g/a/B.groovy"
				// yields "a/B", then "a.B".
				String className = f.getAbsolutePath().substring(offset, f.getAbsolutePath().length() - 7);
				className = className.replace(File.separatorChar, '.');
				ScriptCacheEntry cache = new ScriptCacheEntry(f, className);
				// A later file with the same class name replaces the earlier entry.
				cacheEntries.put(className, cache);
			}
		}
	}

	/* register metaClass to the reigistry */
	void registerMetaClass(Class clazz, Set dyn) {
		// Domain classes get an EntityMetaClass and are added to dyn. Every other class gets a
		// ServiceMetaClass, and service classes are also registered with their static DEFAULTIMPL
		// value.
		if (DomainClassUtils.isDomainClass(clazz)) {
			InvokerHelper.getMetaRegistry().setMetaClass(clazz, new EntityMetaClass(clazz));
			dyn.add(clazz);
			return;
		}

		ServiceMetaClass serviceMetaClass = new ServiceMetaClass(clazz);
		InvokerHelper.getMetaRegistry().setMetaClass(clazz, serviceMetaClass);

		if (DomainClassUtils.isServiceClass(clazz)) {
			log.debug("register dyna service " + clazz.getName());

			HashMap opts = new HashMap(1);
			opts.put(ServiceDef.DEFAULTIMPL, (String) DomainClassUtils.getStaticProp(clazz, ServiceDef.DEFAULTIMPL));

			serviceHelper.registerServiceDef(clazz, opts);
		}
	}

	/* reloaded dependent domains too */
	void reloadChangedScripts() {
		if (root == null) return;

		Map<String, ScriptCacheEntry> tobeReload = new HashMap();
		try {
			/* detect domains changed */
			for (ScriptCacheEntry entry : cacheEntries.values()) {
				// Any difference, not only a newer time, counts as a change, so restoring an older
				// copy of a file also reloads it.
				if (entry.file.lastModified() != entry.lastModified) {
					tobeReload.put(entry.className, entry);
				}
			}

		} catch (ConcurrentModificationException cme) {
			return;
		}

		if (tobeReload.isEmpty()) return;

		/* compile changed topdomain's & relates */
		boolean tryRedefine = false;

		// Hot swap is tried only for exactly one changed file with the agent enabled; any other
		// case goes straight to a full recompile.
		if (tobeReload.size() == 1 && hotswapEnabled) {
			ScriptCacheEntry changed = tobeReload.values().iterator().next();

			try {

				// The timestamp is recorded before compiling. If the swap fails or throws,
				// tryRedefine stays false and the full recompile below runs.
				changed.lastModified = changed.file.lastModified();
				tryRedefine = tryHotSwap(changed);

			} catch (GroovyBugError bug) {
				// GroovyBugError wraps the underlying failure, so its cause is logged.
				Throwable cause = bug.getCause();
				log.warn("error while compilation: ", cause);
			} catch (Exception e) {
				log.warn("error while compilation: ", e);
			}
		}

		if (!tryRedefine) {

			/* dyn set, to reconfig the entity cache which cached before */
			Set dyn = new HashSet();

			Map<String, ScriptCacheEntry> toCompile = new HashMap();
			for (ScriptCacheEntry entry : tobeReload.values()) {
				// Timestamps are recorded before compiling, so a script that fails to compile is
				// not retried until its file changes again.
				entry.lastModified = entry.file.lastModified();
				toCompile.put(entry.className, entry);
				// Adds every cached entry reachable through dependencies so it is compiled
				// together with the changed scripts.
				collectDependencies(toCompile, entry);
			}

			/* compile */
			Collection<ScriptCacheEntry> allEntries = null;
			try {

				// On failure allEntries stays null, which skips dependency parsing and entity
				// reconfiguration.
				allEntries = compileEntries(toCompile, dyn);

			} catch (GroovyBugError bug) {
				Throwable cause = bug.getCause();
				log.warn("error while compilation: ", cause);
			} catch (Exception e) {
				log.warn("error while compilation: ", e);
			}

			if (allEntries != null) {

				long start = System.currentTimeMillis();
				// Only the changed entries are reparsed, not every entry compiled with them.
				DependencyParser.parseDependency(tobeReload.values(), cacheEntries);
				log.debug("parse dependency cost " + (System.currentTimeMillis() - start) + "ms");

				/* if entityMetaClass loaded before, must be reconfigured */
				if (!dyn.isEmpty()) {
					EjbService ejb = MagicFactory.getService(EjbService.class);
					// reconfig rather than initDynaClasses, because these entity classes may
					// already have been set up by an earlier load.
					ejb.reconfig(dyn);
				}
			}
		}
	}

	/**
	 * Set at the end of startLoader even after an init error; GroovyService.checkScripts checks it
	 * before reloading.
	 */
	boolean started = false;

	public void startLoader() {
		if (started) return;
		if (root == null) return;

		try {
			/* detect agent jar exists */
			Class magicAgent = Class.forName("com.gd.magic.Agent");
			// Static no-argument methods, so they are invoked with a null target.
			hotswapEnabled = (Boolean) magicAgent.getMethod("isHotswapEnabled", (Class[]) null).invoke(null, (Object[]) null);
			instrumentation = (Instrumentation) magicAgent.getMethod("getInstrumentation", (Class[]) null).invoke(null, (Object[]) null);
		} catch (Exception ex) {
			hotswapEnabled = false;
			instrumentation = null;
		}
		if (hotswapEnabled) log.debug("hotswap enabled");

		/* compile files */
		log.debug("loading groovy script ...");
		try {

			// Configured names take precedence over scanning, but only entity names become cache
			// entries; their paths follow the same dot-to-directory mapping as parseClassName.
			if (!groovyConfig.getEntities().isEmpty() || !groovyConfig.getServices().isEmpty()) {
				for (String className : groovyConfig.getEntities()) {
					String path = className.replace('.', File.separatorChar);
					File f = new File(root, path + ".groovy");
					ScriptCacheEntry cache = new ScriptCacheEntry(f, className);
					cacheEntries.put(className, cache);
				}
			} else {
				// The added 1 skips the separator after the root path, so class names start
				// without one.
				scanScripts(root, root.getAbsolutePath().length() + 1);
			}

			// The service name list is handed over whichever way the cache was filled.
			serviceHelper.setDynaServices(groovyConfig.getServices());

			if (!cacheEntries.isEmpty()) {
				/* dyn set of the entity classes to initialize */
				Set dyn = new HashSet();
				Collection<ScriptCacheEntry> allEntries = null;
				try {

					// The whole cache is compiled as one unit; a failure logs a warning and leaves
					// allEntries null.
					allEntries = compileEntries(cacheEntries, dyn);

				} catch (GroovyBugError bug) {
					Throwable cause = bug.getCause();
					log.warn("error while compilation: ", cause);
				} catch (Exception e) {
					log.warn("error while compilation: ", e);
				}

				if (allEntries != null) {

					long start = System.currentTimeMillis();
					DependencyParser.parseDependency(allEntries, cacheEntries);
					log.debug("parse dependency cost " + (System.currentTimeMillis() - start) + "ms");

					// First load uses initDynaClasses; reloads use reconfig instead.
					MagicFactory.getService(EjbService.class).initDynaClasses(dyn);
				}
			}

		} catch (Exception e) {
			log.error("GroovyLoader init error ", e);
		}

		started = true;
	}

	/*
	 * recompile the changed script with a SwapCollector and redefine its
	 * classes in place
	 */
	public boolean tryHotSwap(ScriptCacheEntry en) throws CompilationFailedException {

		try {

			// Clears bytecode from an earlier attempt so redefineClasses sees only what this
			// compile captures.
			en.swapCode = null;
			en.swapClassCodes.clear();

			CompilationUnit unit = new CompilationUnit(compilerConfig, null, this);
			SourceUnit su = unit.addSource(en.file);
			// SwapCollector only stores bytecode on en and defines no classes.
			unit.setClassgenCallback(createSwapCollector(en, unit, su));
			unit.compile(Phases.CLASS_GENERATION);

			// False when the compile produced no top-level bytecode or redefinition failed; any
			// exception also yields false.
			return redefineClasses(en);
		} catch (Exception e) {
			log.error("try to hotswap class " + en.className + " error ", e);

			return false;
		}
	}

	/* collects the compiled classes into their cache entries */
	public class MyClassCollector extends ClassCollector {

		private Class mainClass;
		SourceUnit sourceUnit;
		/**
		 * Cache entries of the top-level classes defined by this compile; parseClass and
		 * compileEntries read them for dependency parsing.
		 */
		private List<ScriptCacheEntry> entries = new ArrayList();

		protected MyClassCollector(InnerLoader cl, CompilationUnit unit, SourceUnit su) {
			super(cl, unit, su);
			sourceUnit = su;
		}

		protected Class createClass(byte[] code, ClassNode classNode) {
			// Defines the class through ClassCollector, then stores it in GroovyClassLoader's
			// class cache.
			Class ret = super.createClass(code, classNode);
			setClassCacheEntry(ret);
			String className = null;

			/* InnerClass or not */
			int i;
			// An inner name such as "a.B$C" maps to its outer "a.B"; i keeps the '$' index and is
			// negative for top-level classes.
			if ((i = (className = classNode.getName()).indexOf('$')) >= 0) {
				className = classNode.getName().substring(0, i);
			}

			/* not cached yet: look for the source under root */
			ScriptCacheEntry entry = cacheEntries.get(className);
			// A class not yet cached gets an entry only when its source file exists under root.
			if (entry == null && root != null) {
				String path = ret.getName().replace('.', File.separatorChar);
				File f = new File(root, path + ".groovy");
				if (f.exists()) {
					entry = new ScriptCacheEntry(f, ret.getName());
					cacheEntries.put(entry.className, entry);
				}
			}

			if (entry != null) {
				// Top-level classes store class and bytecode. Inner classes are stored by full
				// name with their bytecode, so SwapCollector can match them on a later swap.
				if (i < 0) {
					entry.mainClass = ret;
					entry.code = code;
					entries.add(entry);
				} else {
					entry.innerClasses.put(classNode.getName(), ret);
					entry.classCodes.put(ret, code);
				}
			}

			/* the first class of the compiled source is the main class */
			if (mainClass == null) {
				// The main class is the first class declared in this collector's own source unit.
				// With several sources in one unit, only that unit's first class qualifies.
				ModuleNode module = classNode.getModule();
				SourceUnit su = null;
				if (module != null) {
					su = module.getContext();
				}

				ClassNode firstClass = null;
				if (module != null) firstClass = (ClassNode) module.getClasses().get(0);

				if (su == sourceUnit && firstClass == classNode) {
					mainClass = ret;
				}
			}

			return ret;
		}
	}

	/*
	 * just swap the class code which has compiled & not register any metaClass
	 */
	public class SwapCollector extends ClassCollector {

		ScriptCacheEntry entry;

		protected SwapCollector(ScriptCacheEntry entry, InnerLoader cl, CompilationUnit unit, SourceUnit su) {
			super(cl, unit, su);
			this.entry = entry;
		}

		protected Class createClass(byte[] code, ClassNode classNode) {
			// Matched by exact name. Inner-class bytecode is kept only for inner classes known
			// from an earlier compile; new inner classes are ignored.
			if (entry.className.equals(classNode.getName())) entry.swapCode = code;
			else {
				Class clazz = entry.innerClasses.get(classNode.getName());
				if (clazz != null) entry.swapClassCodes.put(clazz, code);
			}

			// Nothing is defined; the captured bytecode only feeds redefineClasses.
			return null;
		}
	}

	public GroovyConfig getGroovyConfig() {
		return groovyConfig;
	}

	/**
	 * defines a class from 3des encrypted bytes: the last 4 bytes hold the key
	 * length, the key precedes them
	 * 
	 * @throws Throwable
	 * @throws ClassFormatError
	 */

	public Class defineAClass(String className, byte[] stub3DesCrypted) throws ClassFormatError, Throwable {
		/* decrypted bytecode */
		byte[] enc = stub3DesCrypted;
		// The last 4 bytes give the key length. For a 100-byte input whose length field is 24, the
		// key is bytes 72..95 and the ciphertext is bytes 0..71.
		int historyLen = IntegerUtil.bytesToInt(enc, enc.length - 4, 4);
		byte[] history = new byte[historyLen];
		/* key bytes before the length */
		System.arraycopy(enc, enc.length - 4 - historyLen, history, 0, historyLen);
		/* encrypted class bytes */
		enc = new byte[enc.length - 4 - historyLen];
		// The ciphertext is everything before the key.
		System.arraycopy(stub3DesCrypted, 0, enc, 0, stub3DesCrypted.length - 4 - historyLen);

		byte[] clz = TriDes.decrypt(history, enc);
		/* process the pad codes */
		int count = 0;
		// Counts trailing zero bytes left as padding; with 3 of them, the class is defined from
		// clz.length - 3 bytes.
		for (int i = clz.length - 1; i >= 0; i--, count++) {
			if (clz[i] != 0) break;
		}
		return defineClass(className, clz, 0, clz.length - count);
	}
}
