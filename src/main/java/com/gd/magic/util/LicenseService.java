/*
 * Stores a license string as the system property system.lic through PropertyService and holds a
 * LicenseInfo that callers set. startServer reads an expiry date and ends the process once the
 * current date is past it.
 */
package com.gd.magic.util;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.encrypt.TriDes;
import com.gd.magic.property.PropertyService;

import java.util.Date;

import org.apache.log4j.Logger;

public class LicenseService implements Service {
	static String licenseProperty = "system.lic";

	LicenseInfo licenseInfo;

	PropertyService propertyService = MagicFactory.getProxy(PropertyService.class);

	EjbService ejbService = MagicFactory.getProxy(EjbService.class);

	Logger logger = Logger.getLogger(Logger.class);

	public void saveLicense(String license) {
		propertyService.setSystemProperty(licenseProperty, license);
	}

	public void delLicense() {
		propertyService.setSystemProperty(licenseProperty, null);
	}

	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	public void setLicenseInfo(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	/**
	 * The expiry comes from the system property system.date as hex text decrypted with TriDes;
	 * without that property, a built-in date is used. Both dates are yyyyMMdd strings compared as
	 * numbers, which matches calendar order because the year digits come first.
	 */
	public void startServer() {
		int year = 0;
		int fiveMinutes = 5 * 60 * 1000;
		String date = propertyService.getSystemPropertyValue("system.date");
		String key = "PLACEHOLDER_KEY!";
		if (date != null) {
			byte[] deencrypt = TriDes.decrypt(key.getBytes(), StringUtil
					.hexStrToBytes(date));
			date = new String(deencrypt);////////////过期时间

		} else {
			date = "20190601";////////过期时间
		}

		FormatService fs = new FormatService();
		String today = fs.format("yyyyMMdd", new Date());// 今日
		boolean over = true;
		// 当前日期晚于过期时间则停止服务
		if (Long.parseLong(today, 10) > Long.parseLong(date, 10)) {
			over = false;
		}
		// over is false only when today is later than the expiry; in that case the thread sleeps
		// five minutes and then exits with status 1. Otherwise the method returns at once.
		if (over == false) {
			try {
				Thread.sleep(fiveMinutes);////////////等待时间
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.exit(1);
		}
	}
}
