/*
 * Transaction that groups MagicXAResource instances by name and drives each of them through start,
 * end, commit and rollback, always passing a null Xid. There is no prepare phase: commit uses
 * one-phase commit on each resource in turn. getStatus always reports active, and rollback-only is
 * just a flag that the manager exposes so callers can choose rollback over commit.
 */
package com.gd.magic.transaction;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Logger;

/**
 * 聚合多个resource，并在提交时一一的XAResource.start、commit
 *
 */
public class MagicTransaction implements Transaction {

	static Logger logger = Logger.getLogger(MagicTransaction.class);
	/**
	 * Keyed by getName(), so enlisting a second resource with the same name replaces the first
	 * one.
	 */
	Map<String,MagicXAResource>resources = new HashMap<String,MagicXAResource>(1);

	boolean rollbackOnly = false;

	/**
	 * 启动后启动所有资源
	 */

	void startResources() throws IllegalStateException, SystemException {
		for (XAResource resource : resources.values()) {
			try {
				// The first failure stops the loop and is rethrown as SystemException with the
				// original cause attached.
				resource.start(null, 1);
			} catch (Exception e) {
				logger.error("begin failed", e);
				throw (SystemException) new SystemException("begin failed").initCause(e);
			}
		}
	}

	/**
	 * 结束后结束所有资源
	 */

	void endResources() throws IllegalStateException, SystemException {
		for (XAResource resource : resources.values()) {
			try {
				// Failures are only logged, so every resource still receives its end call.
				resource.end(null, 1);
			} catch (Exception e) {
				logger.error("begin failed", e);
			}
		}
	}


	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException,
			IllegalStateException, SystemException {
		for (XAResource resource : resources.values()) {
			try {
				// A failing resource throws at once, so resources later in the HashMap's
				// unspecified iteration order are not committed by this call.
				resource.commit(null, true);
			} catch (XAException e) {
				logger.error("commit failed", e);
				throw (SystemException) new SystemException("commit failed").initCause(e);
			}
		}
	}


	public boolean delistResource(XAResource res, int flag)
			throws IllegalStateException, SystemException {
		// Other XAResource types are ignored, and true is still returned.
		if(res instanceof MagicXAResource){
			resources.remove(((MagicXAResource)res).getName());
		}
		return true;
	}


	public boolean enlistResource(XAResource res) throws RollbackException,
			IllegalStateException, SystemException {
		if(!(res instanceof MagicXAResource)){
			throw new SystemException("only support MagicXAResource");
		}
		try {
			// The resource is started before it is stored, so one that fails to start is never
			// added to the map.
			res.start(null, 1);
		} catch (XAException e) {
			logger.error("begin failed", e);
			throw (SystemException) new SystemException("begin failed").initCause(e);
		}
		MagicXAResource resource = (MagicXAResource)res;
		resources.put(resource.getName() ,resource);
		return true;
	}

	public MagicXAResource getResource(String name){
		return resources.get(name);
	}
	

	public int getStatus() throws SystemException {
		return Status.STATUS_ACTIVE;
	}

	boolean isRollbackOnly() {
		return rollbackOnly;
	}


	public void registerSynchronization(Synchronization sync)
			throws RollbackException, IllegalStateException, SystemException {
	}


	public void rollback() throws IllegalStateException, SystemException {
		for (XAResource resource : resources.values()) {
			try {
				// Errors are logged and the loop continues, so every resource gets a rollback
				// attempt.
				resource.rollback(null);
			} catch (XAException e) {
				logger.error("rollback failed", e);
			}
		}
	}


	public void setRollbackOnly() throws IllegalStateException, SystemException {
		// Only sets the flag; nothing in this class reads it to change commit or rollback.
		rollbackOnly = true;
	}

	
}
