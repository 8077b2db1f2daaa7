/*
 * Keeps user sessions in an Ehcache cache named "session" and also stores them in the database.
 * createSession writes to both stores. getSession reads the cache first and falls back to the
 * database, treating a row as expired once its lastAccess is at least the cache's time-to-live
 * old. syncStatus copies cache access times into the database rows and deletes rows older than
 * that TTL. onCreate must run before any other method, because every method uses sessionCache,
 * which is null until then.
 */
package com.gd.magic.session;

import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.ejb3.EjbService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class DbSessionService implements ServiceLifecyle, SessionService
{
    Logger logger = Logger.getLogger(DbSessionService.class);

    MagicHelper helper = MagicFactory.getHelper();

    CacheManager cacheManager = new CacheManager();

    EjbService ejbService = MagicFactory.getProxy(EjbService.class);

    Cache sessionCache=null;

    private static final SecureRandom sessionIdRandom = new SecureRandom();

    public MagicSession createSession(Long userId)
    {
       return createSession(userId,0);
    }

    public MagicSession createSession(Long userId,int userType)
    {
        String ip = helper.getLoginIP();
        MagicSession session = new MagicSession();
        // The id is the current millisecond count, a dash, and a random long in hex, so two
        // sessions created in the same millisecond still get different ids.
        session.setId(System.currentTimeMillis() + "-" + Long.toHexString(sessionIdRandom.nextLong()));
        session.setIpAddress(ip);
        session.setUserId(userId);
        session.setUserType(userType);
        session.setRegisterTime(new Date());
        // Caching happens before persisting because cacheSession sets lastAccess, so the row is
        // stored with a last access time.
        cacheSession(session);
        ejbService.persist(session);

        return session;
    }

    public MagicSession getSession(String sessionId)
    {
        if (sessionId == null)
        {
            return null;
        }

        Element elem = sessionCache.get(sessionId);
        if (elem == null)
        {
            MagicSession session = ejbService.load(MagicSession.class, sessionId);
            if (session == null)
            {
                return null;
            }

            // Only sessions reloaded from the database are checked here; cached ones rely on the
            // cache's own expiry. With a TTL of 1800 seconds, a session last accessed 2,000,000 ms
            // ago fails the check (1,800,000 <= 2,000,000) and is removed from both stores. A TTL
            // of 0 makes every reloaded session count as expired.
            if (sessionCache.getCacheConfiguration().getTimeToLiveSeconds() * 1000 <= System.currentTimeMillis() - session.getLastAccess().getTime())
            {
                removeSession(sessionId);
                return null;
            }
            elem = cacheSession(session);
        }

        if (elem == null)
        {
            return null;
        }
        else
        {
            return (MagicSession) elem.getObjectValue();
        }
    }

    private Element cacheSession(MagicSession session)
    {
        Element elem = new Element(session.getId(), session);
        sessionCache.put(elem);
        // The get records an access in the cache, and that access time is then copied into the
        // session's lastAccess.
        sessionCache.get(session.getId());
        session.setLastAccess(new Date(elem.getLastAccessTime()));

        return elem;
    }

    public void onCreate()
    {
        // Reuses a "session" cache if the manager already has one, otherwise adds one with the
        // manager's default cache settings.
        sessionCache = cacheManager.getCache("session");
        if (sessionCache == null)
        {
            cacheManager.addCache("session");
            sessionCache= cacheManager.getCache("session");
        }
    }

    public void onShutdown()
    {
        return;
    }

    @Override
    public void removeSession(String sessionId)
    {
        sessionCache.remove(sessionId);
        ejbService.execute("delete from " + MagicSession.class.getName() + " as o where o.id = ?", new Object[]
        { sessionId });
    }

    public void syncStatus()
    {
        // Iterates over a copy of the keys, so removals inside the loop do not disturb the
        // iteration.
        List<String> keys = new ArrayList<String>(sessionCache.getKeys());
        String key = null;
        Element elem = null;
        long count = 0;
        for (int i = 0; i < keys.size(); i++)
        {
            try
            {
                key = keys.get(i);
                // getQuiet reads without updating access statistics, so this scan does not count
                // as a session access. A null here means the element expired or was evicted after
                // getKeys.
                elem = sessionCache.getQuiet(key);

                if (elem == null)
                {
                    sessionCache.remove(key);
                }
                else
                {
                    MagicSession session = (MagicSession) elem.getObjectValue();
                    // Only sessions accessed since their stored time are merged; count tracks how
                    // many.
                    if (elem.getLastAccessTime() != session.getLastAccess().getTime())
                    {
                        session.setLastAccess(new Date(elem.getLastAccessTime()));
                        ejbService.merge(session);
                        count++;
                    }
                }
            }
            catch (Exception e)
            {
                // A failure on one key is logged and skipped, so the remaining sessions still
                // sync.
                logger.warn("更新session访问时间出错", e);
            }
        }

        if (count > 0)
        {
            logger.debug("update " + count + " updated sessions");
        }

        Calendar lastUpdate = Calendar.getInstance();
        // The cutoff is now minus the TTL. With a TTL of 1800 seconds, rows last accessed more
        // than 30 minutes ago, or never, are deleted.
        lastUpdate.add(Calendar.MILLISECOND, -1 * (int) sessionCache.getCacheConfiguration().getTimeToLiveSeconds() * 1000);

        int deleted = ejbService.execute("delete from " + MagicSession.class.getName() + " as o where o.lastAccess is null or o.lastAccess < ?", new Object[]
        { lastUpdate.getTime() });

        if (deleted > 0)
        {
            logger.debug("delete " + (deleted) + " expired sessions");
        }

    }

}
