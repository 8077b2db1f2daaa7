/*
 * Per-thread transaction manager that keeps a stack of contexts in a ThreadLocal. addContext
 * pushes a shared marker, and the first getTransaction call replaces that marker with a new
 * MagicTransaction, so a transaction exists only once code asks for one. Other operations look
 * only at the top of the stack and treat an empty stack or a marker on top as having no
 * transaction: commit, rollback and setRollbackOnly then do nothing, while begin, close and
 * getStatus throw. The transactions counter goes up when a transaction is created and down when
 * one is committed or rolled back.
 */
package com.gd.magic.transaction;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * 1 在线程存储Transaction实例<br>
 * 2 getTransaction返回的transaction可以enlistResource多个resource<br>
 * 3 commit提交transaction时，一一commit transaction中的resource<br>
 */
public class MagicTransactionManager implements TransactionManager {

	static Logger logger = Logger.getLogger(MagicTransactionManager.class);

	/**
	 * Holds one Stack per thread, created lazily by getContextStack; each thread's contexts are
	 * invisible to the others.
	 */
	ThreadLocal threadContexts = new ThreadLocal();

	// 事务超时时间(秒)
	int transactionTimeout = 30;

	// 事务数
	AtomicLong transactions = new AtomicLong();
	
	// 作为事务的标志位
	Object contextMarker = new Object();

	/**
	 * 标志位，最终会传入堆栈，当调用getTransaction时会重新生成tx
	 */
	public void addContext() {
		// Every context on every thread pushes this same object, and existTx and getTransaction
		// tell it apart from a transaction by == identity.
		getContextStack().push(contextMarker);
	}

	/**
	 * 启动本栈的所有resource的start
	 */
	public void begin() throws NotSupportedException, SystemException {
		// Requires that getTransaction has already replaced the marker on top.
		if (!existTx()) {
			throw new SystemException("no transaction in this thread");
		}
		((MagicTransaction) getContextStack().peek()).startResources();
	}

	/**
	 * 结束本栈的所有resource的end
	 */
	public void close() throws NotSupportedException, SystemException {
		if (!existTx()) {
			throw new SystemException("no transaction in this thread");
		}
		((MagicTransaction) getContextStack().peek()).endResources();
	}


	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException,
			IllegalStateException, SystemException {
		if (!existTx()) {
			return;
		}
		((Transaction) getContextStack().peek()).commit();
		// The counter is decremented only after commit returns, so a commit that throws leaves it
		// unchanged.
		transactions.decrementAndGet();
	}

	public boolean existTx() {
		// Only the top is checked, so an outer transaction lower in the stack is hidden behind a
		// new marker, and each nested context gets its own transaction.
		if (getContextStack().isEmpty() || contextMarker == getContextStack().peek()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 返回本线程的堆栈，保存了事务标志位<br>
	 * 当getTransaction()时，会将标志位换成实际的tx
	 */

	private Stack getContextStack() {

		Stack contexts = (Stack) threadContexts.get();
		if (contexts == null) {
			contexts = new Stack();
			threadContexts.set(contexts);
		}
		return contexts;
	}
	
	public int getStackSize() {
		return getContextStack().size();
	}
	

	public int getStatus() throws SystemException {
		if (!existTx()) {
			throw new SystemException("no transaction in this thread");
		}
		return ((Transaction) getContextStack().peek()).getStatus();
	}
	

	/**
	 * 在栈里查找事务标志位<br>
	 * 1 如果栈为空，则抛出异常<br>
	 * 2 如果顶层是事务的标志位，则创建新tx替换标志位并返回<br>
	 * 3 如果顶层已经不是标志位，则说明之前已经执行过getTransaction了，直接返回栈顶<br>
	 * 4 这样，如果两次getTransaction，只有第一次替换标志位及返回Transaction，第二次以后栈顶就是Transaction了<br>
	 */

	public Transaction getTransaction() throws SystemException {

		Stack contexts = getContextStack();

		if (contexts.isEmpty()) {
			// An empty stack means addContext was never called on this thread, for example by
			// TxInterceptor.
			throw new SystemException("no context in this thread, please use proxy");
		}

		if (contextMarker == contexts.peek()) {
			MagicTransaction transaction = new MagicTransaction();
			// Replaces the top element in place, so the stack size stays the same and the matching
			// removeContext pops the transaction; for example [tx1, marker] becomes [tx1, tx2].
			contexts.set(contexts.size() - 1, transaction);
			transactions.incrementAndGet();
		}

		return (Transaction) contexts.peek();
	}


	public boolean isRollbackOnly() throws SystemException {
		if (!existTx()) {
			return false;
		}

		return ((MagicTransaction) getContextStack().peek()).isRollbackOnly();
	}

	public void removeContext() {
		// Pops without checking, so it must be paired with an earlier addContext; on an empty
		// stack java.util.Stack throws EmptyStackException.
		getContextStack().pop();
	}


	public long getTransactions(){
		return transactions.get();
	}
	
	// 不支持

	public void resume(Transaction transaction) throws InvalidTransactionException,
			IllegalStateException, SystemException {
		throw new SystemException("operation not support");
	}


	public void rollback() throws IllegalStateException, SecurityException,
			SystemException {
		if (!existTx()) {
			return;
		}
		((Transaction) getContextStack().peek()).rollback();
		// As with commit, the counter changes only when rollback returns normally.
		transactions.decrementAndGet();
	}


	public void setRollbackOnly() throws IllegalStateException, SystemException {
		if (!existTx()) {
			return;
		}
		((Transaction) getContextStack().peek()).setRollbackOnly();
	}


	public void setTransactionTimeout(int timeout) throws SystemException {
		this.transactionTimeout = timeout;
	}


	public Transaction suspend() throws SystemException {
		throw new SystemException("operation not support");
	}
	
}
