/*
 * Abstract base for code that serves one client Socket; it keeps a reference to its SocketServer.
 */
package com.gd.magic.socket;

import java.net.Socket;

public abstract class SocketDealer
{
    SocketServer server;

    public SocketServer getServer()
    {
        return server;
    }

    public abstract void listenToClient(Socket socket);

    public void setServer(SocketServer server)
    {
        this.server = server;
    }
}
