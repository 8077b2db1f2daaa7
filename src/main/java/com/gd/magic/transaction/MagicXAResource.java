/*
 * Named XAResource; MagicTransaction uses the name as the key for enlisting, delisting and lookup.
 */
package com.gd.magic.transaction;

import javax.transaction.xa.XAResource;

/**
 * 供MagicTransaction提供commit,rollback等事务处理
 * 
 *
 */
public interface MagicXAResource extends XAResource {
	public String getName();
}
