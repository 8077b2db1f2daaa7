/*
 * Wraps each call to the target in a MagicTransactionManager context and reruns the whole call
 * after an optimistic-lock conflict. On each pass it pushes a context, invokes the method, and
 * then commits or rolls back if the call created a transaction. The finally block ends the
 * resources, runs the after-commit callbacks of the "ejb" resource, pops the context and logs any
 * call taking over 60 seconds. A rerun happens only while the stale entity's reloaded version
 * differs from the version recorded at the previous conflict on the same entity and id.
 */
package com.gd.magic.transaction;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.ejb3.AfterCommit;
import com.gd.magic.ejb3.EjbFactory;
import com.gd.magic.ejb3.EjbXAResource;
import com.gd.magic.ejb3.StaleDataException;
import com.gd.magic.kernel.ServiceInterceptor;
import com.gd.magic.util.ExceptionUtil;
import com.gd.web.MagicWebHelper;
import com.gd.web.dwr.DWRService;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;
import org.hibernate.StaleObjectStateException;

/**
 * 通过TransactionManager建立事务环境，将代理方法包含在MagicTransaction中，
 * 方法结束时把该tx中连接到各自resource的事务提交
 */

public class TxInterceptor extends ServiceInterceptor{

	static Logger logger = Logger.getLogger(TxInterceptor.class);
	/**
	 * The cast holds because TxService creates a MagicTransactionManager.
	 */
	MagicTransactionManager transactionManager = (MagicTransactionManager)MagicFactory.getService(TxService.class).getTransactionManager();
	
	public Object intercept(Method method, Object[] args, MethodProxy proxy)
			throws Throwable {
		
		if(target==null){
			throw new MagicException(method.getName()+"没有指定target");
		}
		
		boolean notComplete = true;
		int preVersion = -1;
		StaleObjectStateException preStaleException = null;
		
		// Each pass ends by returning, throwing, or continuing with notComplete set after an
		// optimistic-lock conflict.
		while(notComplete){
			notComplete = false;
			
			boolean commit = false;
			
			int TXMAXTIME = 60000;
			
			long start = System.currentTimeMillis();
			
			try{
			
				// Pushes only a marker; a transaction exists only if the invoked code calls
				// getTransaction.
				transactionManager.addContext();
				
				Object result = method.invoke(target, args);
				
				if(transactionManager.existTx()){
				
					if(!transactionManager.isRollbackOnly()){
						transactionManager.commit();
						commit = true;
					}else{
						transactionManager.rollback();
					}
				}
				
				return result;
				
			}catch(Throwable cause){
				// This also covers a failing commit, so the transaction is rolled back whether the
				// target or the commit threw.
				if(transactionManager.existTx()){
					transactionManager.rollback();
				}
				cause = ExceptionUtil.trimInvocationException(cause);
				cause = EjbXAResource.translateException(cause);
				if(cause instanceof StaleObjectStateException){
					logger.error("tx exception ");
					StaleObjectStateException ex = (StaleObjectStateException)cause;
					Class cls;
					String entityName = ex.getEntityName();
					// Drops the package part, so "a.b.Order" becomes "Order"; a name without a dot
					// stays whole because lastIndexOf returns -1.
					entityName = entityName.substring(entityName.lastIndexOf(".")+1);
					if((cls=EjbFactory.getClassBySimpleName(entityName))==null||Entity.class.isAssignableFrom(cls)){
						// 乐观锁冲突时重新执行事务
						Entity e = (Entity)EjbFactory.load(cls,ex.getIdentifier());
						// A second conflict on the same entity and id while the version is still
						// the recorded one shows the rerun made no progress; for example, version
						// 5 at both conflicts throws here.
						if(preStaleException!=null
								&&ex.getEntityName().equals(preStaleException.getEntityName())
								&&ex.getIdentifier().equals(preStaleException.getIdentifier())
								&&e!=null&&e.getVersion()==preVersion){
							throw new StaleDataException("error redo optimistic-lock tx, version still "+preVersion+", maybe programming mistake",cause);
						}
						preStaleException = ex;
						// A missing entity or a version of -1 gives no basis for a rerun, so the
						// conflict is thrown instead.
						if(e!=null&&e.getVersion()!=-1){
							preVersion = e.getVersion();
							logger.debug("redo optimistic-lock tx, entity="+ex.getEntityName()+",id="+ex.getIdentifier()+",version="+preVersion);
							notComplete = true;
							// The finally block still runs first, closing and popping this pass's
							// context before the next pass pushes a new one.
							continue;
						}else{
							throw new StaleDataException("StaleDataException",cause);
						}
					}
				}
				throw cause;
			}finally{
				// Runs only if a transaction was created; commit stays false after a rollback or
				// an exception, and the callbacks are told so.
				if(transactionManager.existTx()){
					transactionManager.close();
					runAfterCommits(transactionManager,commit);
				}
				// Always pops, which keeps the thread's stack balanced even when the call throws.
				transactionManager.removeContext();
				long end = System.currentTimeMillis();
				if(end-start>TXMAXTIME){
					logLongTransaction(method, args,end-start);
				}
			}
		
		}
		
		// Never reached, because the loop body always returns, throws or continues.
		return null;
	}
	
	/**
	 * 提交或回滚成功后调用事务中登记的AfterCommit自定义方法，如释放缓存
	 * @param manager
	 * @param succeed
	 * @throws Exception
	 */
	private void runAfterCommits(MagicTransactionManager manager,boolean succeed) throws Exception{
		
		// The caller has checked existTx, so this returns the existing transaction rather than
		// creating one.
		MagicTransaction tx = (MagicTransaction)manager.getTransaction();
		
		EjbXAResource resource = (EjbXAResource)tx.getResource("ejb");
		if(resource!=null){
			List<AfterCommit> afterCommits = resource.getAfterCommits();
			if(afterCommits!=null){
				for(int i=0;i<afterCommits.size();i++){
					try{
						// A failing callback is logged, and the remaining callbacks still run.
						afterCommits.get(i).execute(succeed);
					}catch(Exception e){
						logger.error("afterCommit execution fail", e);
					}
				}
			}
		}
		
	}
	
	
	private void logLongTransaction(Method method, Object[] args,long time){
		
		// For web entry points, the current request's URI and parameters are logged instead of the
		// method; nothing is logged when there is no request.
		if(method.getDeclaringClass().equals(MagicWebHelper.class) || method.getDeclaringClass().equals(DWRService.class)){
			
			Request request = MagicFactory.getHelper().getRequest();
			
			if(request!=null){
				logger.warn("long time transaction :");
				logger.warn("   "+request.getRequestURI());
				Map map = request.getParameterMap();
				Set s = map.keySet();
				for(Iterator iter = s.iterator();iter.hasNext();){
					String name = (String)iter.next();
					logger.warn("       "+name+" = "+request.getParameter(name));
				}
				logger.warn(" :"+time+"ms");
			}
		}else{
			logger.warn("long time transaction :");
			logger.warn("   "+method.getDeclaringClass().getName());
			logger.warn("       "+method.toGenericString());
			for(Object arg:args){
				logger.warn("       "+arg);
			}
			logger.warn("cost :"+time+"ms");
		}
	}
	
}
