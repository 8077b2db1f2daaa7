/*
 * Lets a handler receive the server that created it, so it can read that server's configuration.
 */
package com.gd.magic.socket;

public interface ServerAware
{
    public void setServer(SocketNioServer server);
}
