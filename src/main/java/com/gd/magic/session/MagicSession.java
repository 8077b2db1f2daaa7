/*
 * Entity for one user session: its id, client IP, user id and type, register time and last access
 * time, plus a map of attributes held on the object.
 */
package com.gd.magic.session;

import com.gd.magic.Entity;

import java.util.Map;

@SuppressWarnings("serial")
public class MagicSession extends Entity
{
    /**
     * Ids are supplied by the caller; DbSessionService builds them in createSession.
     */
    public static final String idStrategy = "assigned";

    protected String id;

    /**
     * Copied from the cache element's last access time; DbSessionService compares it with the
     * cache TTL to expire sessions.
     */
    protected java.util.Date lastAccess;

    protected java.util.Date registerTime;

    protected String ipAddress;

    protected Long userId;

    /**
     * createSession(Long) stores 0 here.
     */
    protected Integer userType;

    /**
     * getAttribute returns null for an absent key, and setAttribute with an existing key replaces
     * its value.
     */
    Map<String, Object> attributes = new java.util.HashMap<String, Object>();

    public String getId()
    {
        return id;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public java.util.Date getLastAccess()
    {
        return lastAccess;
    }

    public Object getAttribute(String key)
    {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object val)
    {
        attributes.put(key, val);
    }

    public java.util.Date getRegisterTime()
    {
        return registerTime;
    }

    public Long getUserId()
    {
        return userId;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public void setLastAccess(java.util.Date lastAccess)
    {
        this.lastAccess = lastAccess;
    }

    public void setRegisterTime(java.util.Date registerTime)
    {
        this.registerTime = registerTime;
    }

    public void setUserId(Long userId)
    {
        this.userId = userId;
    }

    public Integer getUserType()
    {
        return userType;
    }

    public void setUserType(Integer userType)
    {
        this.userType = userType;
    }

}
