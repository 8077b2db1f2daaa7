/*
 * Starts the kernel through MagicFactory.startServer; exceptions propagate out of main.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicFactory;

public class Main {

	public static final void main(String[] args) throws Exception {
		MagicFactory.startServer();
	}
}
