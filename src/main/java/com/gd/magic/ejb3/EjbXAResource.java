/*
 * Adapts a Hibernate Session to XAResource under the name ejb. start begins the session's
 * transaction; prepare flushes and votes read-only unless the dirty flag is set; commit flushes,
 * commits and then notifies EjbService's listener. rollback undoes the work, and end rolls back
 * anything still active before closing the session. addDirtyEntity sets dirty and queues entities
 * for that listener. After-commit callbacks are only stored and handed out through
 * getAfterCommits.
 */
package com.gd.magic.ejb3;

import com.gd.magic.Entity;
import com.gd.magic.transaction.MagicXAResource;
import com.gd.magic.util.SqlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Logger;
import org.hibernate.JDBCException;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;

/**
 * MagicTransaction中名为"ejb"的资源：持有一个Hibernate Session，
 * start开始其事务，commit时刷新并提交，rollback回滚，end结束时关闭Session。
 */
public class EjbXAResource implements MagicXAResource {
    static Logger logger = Logger.getLogger(EjbXAResource.class);

    Session session;
    EjbService ejbService;
    /**
     * Null until the first start, and replaced only when the previous one is no longer active.
     */
    Transaction transaction;

    /** 有未刷新到数据库的修改 */
    boolean needFlush;
    /** 本事务修改过数据 */
    boolean dirty;

    /**
     * Entities reported through addDirtyEntity, in call order, passed as one list to the listener
     * after commit; this class never clears it.
     */
    List<Entity> dirtyEntities = new ArrayList<Entity>();
    /**
     * Created on the first registerAfterCommit; it stays null, and getAfterCommits returns null,
     * when none were registered.
     */
    List<AfterCommit> afterCommits;
    /**
     * Seconds; zero, the default, leaves the Hibernate transaction's timeout untouched.
     */
    int timeout;

    public EjbXAResource(Session session, EjbService ejbService) {
        this.session = session;
        this.ejbService = ejbService;
    }

    /**
     * 把Hibernate的JDBC异常转换成DupDataException(违反约束)或DelDataException(删除时违反约束)，
     * 其它异常原样返回
     */
    public static Throwable translateException(Throwable e) {
        // A null SQL string becomes empty before translation. Non-JDBC throwables come back as
        // given, and so do JDBC ones that SqlUtil maps to any other type. The caller therefore
        // gets either one of the two data exceptions or its own input.
        if (e instanceof JDBCException) {
            JDBCException je = (JDBCException) e;
            String sql = je.getSQL() == null ? "" : je.getSQL();
            Exception translated = SqlUtil.translateSQLException(je.getSQLException(), sql);
            if (translated instanceof DupDataException || translated instanceof DelDataException) {
                return translated;
            }
        }
        return e;
    }

    public void addDirtyEntity(Entity entity) {
        dirty = true;
        dirtyEntities.add(entity);
    }

    public void registerAfterCommit(AfterCommit afterCommit) {
        if (afterCommits == null) {
            afterCommits = new ArrayList<AfterCommit>();
        }
        afterCommits.add(afterCommit);
    }

    public List<AfterCommit> getAfterCommits() {
        return afterCommits;
    }

    public String getName() {
        return "ejb";
    }

    /**
     * 开始Session上的Hibernate事务(已开始则不重复)
     */
    public void start(Xid xid, int flags) throws XAException {
        // A repeated start while the transaction is active leaves it running. The timeout is set
        // before begin so that it applies to this transaction.
        if (transaction == null || !transaction.isActive()) {
            transaction = session.getTransaction();
            if (timeout > 0) {
                transaction.setTimeout(timeout);
            }
            transaction.begin();
        }
    }

    /**
     * 事务结束：尚未提交的修改回滚，关闭Session
     */
    public void end(Xid xid, int flags) throws XAException {
        try {
            // Only a transaction still active, neither committed nor rolled back, is rolled back.
            // The finally closes the session even if that rollback throws.
            if (transaction != null && transaction.isActive()) {
                transaction.rollback();
            }
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
    }

    /**
     * 刷新未写入的修改并提交；失败时抛出(已转换的)运行时异常，让调用者知道提交失败。
     * 提交成功且数据有修改时通知EjbService的监听器
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        try {
            // Pending changes are flushed first so they are part of the commit. A RuntimeException
            // is translated and rethrown unchecked rather than as an XAException; if the
            // translation is not a RuntimeException, the original is thrown.
            if (needFlush) {
                session.flush();
                needFlush = false;
            }
            transaction.commit();
        } catch (RuntimeException e) {
            Throwable t = translateException(e);
            throw t instanceof RuntimeException ? (RuntimeException) t : e;
        }
        // The listener is called only after a successful commit and only when dirty is set; its
        // failure is logged and does not affect the committed data.
        if (dirty) {
            try {
                ejbService.notifyListener(dirtyEntities);
            } catch (RuntimeException e) {
                logger.error("notify ejb listener failed", e);
            }
        }
    }

    public void rollback(Xid xid) throws XAException {
        // needFlush is cleared first so discarded changes are not flushed by a later prepare or
        // commit; Hibernate failures are wrapped as XAER_RMERR with the cause kept.
        needFlush = false;
        try {
            if (transaction != null && transaction.isActive()) {
                transaction.rollback();
            }
        } catch (RuntimeException e) {
            XAException xe = new XAException(XAException.XAER_RMERR);
            xe.initCause(e);
            throw xe;
        }
    }

    /**
     * 把未写入的修改刷新到数据库，没有修改时为只读分支
     */
    public int prepare(Xid xid) throws XAException {
        // Example: with dirty false, prepare returns XA_RDONLY even after it has flushed.
        if (needFlush) {
            session.flush();
            needFlush = false;
        }
        return dirty ? XAResource.XA_OK : XAResource.XA_RDONLY;
    }

    /**
     * 本资源不做启发式提交，没有可忘记的分支
     */
    public void forget(Xid xid) throws XAException {
        throw new XAException(XAException.XAER_NOTA);
    }

    /**
     * 本资源不保留待恢复的分支
     */
    public Xid[] recover(int flag) throws XAException {
        return new Xid[0];
    }

    /**
     * Only this exact instance counts as the same resource manager, so two such resources are
     * never joined.
     */
    public boolean isSameRM(XAResource resource) throws XAException {
        return resource == this;
    }

    public int getTransactionTimeout() throws XAException {
        return timeout;
    }

    /**
     * 超时(秒)在下一次start时交给Hibernate事务
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        // Always accepts; a transaction already begun keeps its earlier timeout.
        this.timeout = seconds;
        return true;
    }
}
