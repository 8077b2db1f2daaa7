package com.gd.magic;

public class MagicConstant{
	/**
	 * Base names of the resource bundles for exception, log and UI messages.
	 */
	public static final String EXCEPTION_PROPERTIES = "i18n/exception/exception";
	public static final String LOG_PROPERTIES = "i18n/log/log";
	public static final String UI_PROPERTIES = "i18n/ui/ui";

    public static final String MAGIC_HOME = "magichome";
}
