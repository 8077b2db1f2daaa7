package com.gd.magic.util;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.property.PropertyService;

import org.junit.Test;

/**
 * The licence text stored and removed through PropertyService. The expiry check (startServer) is not called here:
 * it would end this JVM; ServerStartTest sees it waiting in the real start.
 */
public class LicenseServiceTest {

	@Test
	public void saveAndDelLicense() {
		LicenseService license = MagicFactory.getProxy(LicenseService.class);
		PropertyService properties = MagicFactory.getProxy(PropertyService.class);
		// The existing value is put back in finally, so the stored licence is left as it was
		// found.
		String saved = properties.getSystemPropertyValue("system.lic");
		try {
			license.saveLicense("LIC-" + 42);
			assertEquals("LIC-42", properties.getSystemPropertyValue("system.lic"));
			license.delLicense();
			// delLicense removes the property, so it reads back null.
			assertNull(properties.getSystemPropertyValue("system.lic"));
		} finally {
			properties.setSystemProperty("system.lic", saved);
		}
	}
}
