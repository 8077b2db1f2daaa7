/*
 * Abstract constant-pool entry that keeps the array of its whole pool.
 */
package com.gd.magic.groovy;

/**
 * class文件常量池中的一项
 */
public abstract class Constant {

	/** 所在的常量池 */
	protected final Constant[] constantPool;

	public Constant(Constant[] constantPool) {
		this.constantPool = constantPool;
	}
}
