package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.ejb3.AfterCommit;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.property.Property;

import java.io.IOException;
import java.util.List;

/**
 * test service, named in src/test/resources/conf/magicPlugin.xml (impl StartProbeImpl, interceptor StartProbeInterceptor,
 * bootstrap startProbeService_boot): marker files in the workspace show the bootstrap and onShutdown ran
 */
public class StartProbeService implements ServiceLifecyle {

	public void onCreate() {
		// nothing to prepare
	}

	public void onShutdown() {
		touch("/startProbe.down");
	}

	public void boot() {
		touch("/startProbe.boot");
	}

	/** persists a property and registers an AfterCommit that records the outcome and whether the row is visible then */
	public void save(final String name, boolean fail, final List<String> seen) {
		EjbService ejb = MagicFactory.getService(EjbService.class);
		// Registered before persist. It runs once the transaction ends, with its outcome.
		ejb.registerAfterCommit(new AfterCommit() {
			public void execute(boolean succeed) {
				seen.add(succeed + "," + (find(name) != null));
			}
		});
		Property p = new Property();
		p.setEntityName("startProbe");
		p.setEntityId(1L);
		p.setName(name);
		p.setValue("v");
		ejb.persist(p);
		// Throwing after persist is what makes the insert roll back.
		if (fail) {
			throw new MagicException("fail after persist");
		}
	}

	static Property find(String name) {
		return MagicFactory.getProxy(EjbService.class).loadByFields(Property.class, new String[] { "entityName", "name" },
				new Object[] { "startProbe", name });
	}

	private void touch(String path) {
		try {
			// createNewFile returns false if the file exists. Only the file's existence matters
			// here.
			MagicFactory.getPreferenceFile(path).createNewFile();
		} catch (IOException e) {
			throw new MagicException(e);
		}
	}
}
