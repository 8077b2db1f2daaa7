package com.gd.magic.socket;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendAdapter;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A blocking server. One accept thread hands each connection to the global thread pool, and open
 * sockets are tracked so that doStop can close them.
 */
public class SocketServer extends BackendAdapter
{
    static Logger logger = Logger.getLogger(SocketServer.class);

    public static final String SOCKETDEALER = "socketDealer";

    private ServerSocket serverSocket;

    /**
     * Synchronized because the accept thread adds sockets while pool threads remove them.
     */
    private List connections = Collections.synchronizedList(new ArrayList());

    private Thread acceptThread;

    protected SocketDealer createSocketDealer()
    {
        SocketDealer socketDealer;
        try
        {
            socketDealer = (SocketDealer) MagicFactory.getDynaLoader().loadClass(getProperty(SOCKETDEALER)).newInstance();
        }
        catch (Exception e)
        {
            throw new MagicException(e);
        }
        return socketDealer;
    }

    public void doStart() throws Exception
    {
        serverSocket = new ServerSocket(port);

        acceptThread = new Thread(new Runnable()
        {
            public void run()
            {
                acceptConnections();
            }
        });
        acceptThread.setName(getName() + "主服务线程");
        acceptThread.start();
    }

    public void doStop() throws Exception
    {
        // The accept loop ends via isStop. Closing serverSocket makes a blocked accept throw.
        acceptThread = null;

        if (serverSocket != null)
        {
            try
            {
                serverSocket.close();
            }
            catch (Exception e)
            {
                logger.warn("关闭" + getName() + "时发生错误", e);
            }
        }

        Socket socket;
        // Iterates over a copy, because handler threads remove sockets concurrently.
        for (Object o : connections.toArray())
        {
            socket = (Socket) o;
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (Exception e)
                {
                    logger.warn("关闭" + getName() + "时发生错误", e);
                }
            }
        }

        connections.clear();
    }

    /**
     * 添加一个客户连接
     */
    void addConnection(Socket socket)
    {
        connections.add(socket);
    }

    void removeConnection(Socket socket)
    {
        connections.remove(socket);
    }

    private void acceptConnections()
    {
        logger.debug(getName() + "在端口" + port + "开始监听Socket访问");
        // One dealer per accept loop, shared by every connection.
        final SocketDealer dealer = createSocketDealer();
        dealer.setServer(this);
        while (!isStop)
        {
            try
            {
                /**
                 * 等待客户端连接
                 */
                final Socket socket = serverSocket.accept();
                // The socket is tracked before it is handed off, so doStop can close it even
                // before its task starts.
                addConnection(socket);
                try
                {
                    MagicFactory.getGlobalThreadPool().execute(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // createSession reads this login IP through the helper on the same
                                // thread.
                                MagicFactory.getHelper().setLoginIP(socket.getInetAddress().getHostAddress());
                                dealer.listenToClient(socket);
                            }
                            finally
                            {
                                // Cleared so the pooled thread does not carry this IP into its
                                // next task.
                                MagicFactory.getHelper().setLoginIP(null);
                                removeConnection(socket);
                            }

                        }
                    });
                }
                catch (Exception e)
                {
                    // If the pool refuses the task, the socket is untracked and closed here.
                    removeConnection(socket);
                    socket.close();
                }

            }
            catch (SocketTimeoutException e)
            {

            }
            catch (Exception e)
            {
                // Errors whose message is exactly "socket closed" are not logged.
                if (!"socket closed".equals(e.getMessage()))
                {
                    logger.error("等待客户连接时出错", e);
                }
            }
        }
    }

}
