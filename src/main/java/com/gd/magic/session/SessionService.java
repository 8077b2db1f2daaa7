/*
 * Contract for creating, looking up, removing and syncing user sessions.
 */
package com.gd.magic.session;

import com.gd.magic.Service;

public interface SessionService extends Service
{
    /**
     * Holds DbSessionService's class name as the default implementation.
     */
    public static final String defImpl = DbSessionService.class.getName();

    public MagicSession createSession(Long userId);
    /**
     * 新建一个用户session
     *
     * @param userType 用户类型
     */
    public MagicSession createSession(Long userId, int userType);

    public MagicSession getSession(String sessionId);

    public void removeSession(String sessionId);

    public void syncStatus();

}
