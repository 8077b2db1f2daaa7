/*
 * Forwards each accepted client connection to a single backend address. When a client session
 * opens, it starts an asynchronous connect using one shared ServerToProxyIoHandler. When the
 * connect completes, it links the two sessions through their attachments so each can reach its
 * peer. The address comes from the server's forwardIp and forwardPort properties via setServer,
 * which must run before any session opens.
 */
package com.gd.magic.socket;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoConnectorConfig;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.TrafficMask;

/**
 * ProxyIoHandler implementation for client to proxy session communication.
 *
 */
public class ClientToProxyIoHandler extends AbstractProxyIoHandler implements ServerAware
{
    public static final String FORWARD_IP = "forwardIp";

    public static final String FORWARD_PORT = "forwardPort";

    private final ServerToProxyIoHandler serverHandler;

    private final IoConnector connector;

    /**
     * Null until setServer runs.
     */
    private InetSocketAddress forwardAddress;

    public ClientToProxyIoHandler()
    {
        this(new ServerToProxyIoHandler(), new org.apache.mina.transport.socket.nio.SocketConnector());
    }

    public ClientToProxyIoHandler(ServerToProxyIoHandler connectorHandler, IoConnector connector)
    {
        this.serverHandler = connectorHandler;

        this.connector = connector;
        ((IoConnectorConfig) this.connector.getDefaultConfig()).setConnectTimeout(30);
    }

    public void sessionOpened(final IoSession session) throws Exception
    {
        // connect returns at once; the listener finishes the pairing when the attempt completes.
        final ConnectFuture future = connector.connect(forwardAddress, serverHandler);
        future.addListener(new IoFutureListener()
        {
            public void operationComplete(IoFuture ioFuture)
            {
                ConnectFuture future = (ConnectFuture) ioFuture;
                try
                {
                    // Each session's attachment points to its peer, linking the client session and
                    // the backend session.
                    future.getSession().setAttachment(session);
                    session.setAttachment(future.getSession());
                    future.getSession().setTrafficMask(TrafficMask.ALL);
                }
                catch (RuntimeIOException e)
                {
                    // getSession throws when the connect failed, so the client connection is
                    // closed.
                    session.close();
                } finally
                {
                    // Runs whether or not the connect succeeded, setting the client session's
                    // traffic mask to ALL.
                    session.setTrafficMask(TrafficMask.ALL);
                }
            }
        });
    }

    public void setServer(SocketNioServer server)
    {
        // Integer.parseInt throws if forwardPort is missing or not a number.
        forwardAddress = new InetSocketAddress(server.getProperty(FORWARD_IP), Integer.parseInt(server.getProperty(FORWARD_PORT)));
    }
}
