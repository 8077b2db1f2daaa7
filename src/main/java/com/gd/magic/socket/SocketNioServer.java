/*
 * Backend that runs a MINA acceptor on the configured port. It uses UDP when the transportType
 * property is "udp" and TCP otherwise. doStart builds the handler, passing this server to it when
 * the handler implements ServerAware, then binds on all interfaces. doStop unbinds every address.
 * Subclasses change how the handler is built by overriding createIoHandler.
 */
package com.gd.magic.socket;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendAdapter;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class SocketNioServer extends BackendAdapter
{
    static Logger logger = Logger.getLogger(SocketNioServer.class);

    public static final String HANDLER = "handler";

    public static final String TRANSPORTTYPE = "transportType";

    public static final String UDP = "udp";

    IoAcceptor acceptor;

    IoHandler handler;

    protected IoHandler createIoHandler()
    {
        IoHandler handler;
        try
        {
            // The handler property holds a class name, and that class needs a public no-argument
            // constructor. Any failure is wrapped in MagicException.
            handler = (IoHandler) MagicFactory.getDynaLoader().loadClass(getProperty(HANDLER)).newInstance();
            if (handler instanceof ServerAware)
            {
                ((ServerAware) handler).setServer(this);
            }
        }
        catch (Exception e)
        {
            throw new MagicException(e);
        }
        return handler;
    }

    public void doStart() throws Exception
    {
        if (UDP.equals(getProperty(TRANSPORTTYPE)))
            acceptor = new DatagramAcceptor();
        else
            acceptor = new SocketAcceptor();
        // Used only for TCP; a datagram acceptor is bound with its own default config.
        SocketAcceptorConfig acceptorCfg = new SocketAcceptorConfig();

        handler = createIoHandler();
        acceptor.bind(new InetSocketAddress(port), handler, acceptor instanceof DatagramAcceptor ? acceptor.getDefaultConfig() : acceptorCfg);
    }

    public void doStop()
    {
        // The acceptor is null if doStart never ran or failed before creating it.
        if (acceptor != null)
        {
            acceptor.unbindAll();
        }
    }

    public IoAcceptor getAcceptor()
    {
        return acceptor;
    }

    public IoHandler getHandler()
    {
        return handler;
    }


}
