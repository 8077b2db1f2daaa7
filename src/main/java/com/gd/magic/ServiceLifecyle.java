package com.gd.magic;

/**
 * Services called back when created and when shut down. MagicHelper loads its configuration in
 * onCreate.
 */
public interface ServiceLifecyle extends Service{
	void onCreate();
	void onShutdown();
}
