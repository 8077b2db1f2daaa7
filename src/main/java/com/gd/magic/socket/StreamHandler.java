/*
 * Serves each stream connection by calling one configured service method with the session, its
 * input and output streams, and the server's properties. setServer must run before any connection;
 * it reads the timeouts and the handler property and resolves that property to a MethodDef.
 * processStreamIo hands every connection to the global thread pool, where RequestTask makes the
 * call once. For long connections, RequestTask repeats the call until the session closes.
 */
package com.gd.magic.socket;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;
import org.apache.mina.handler.StreamIoHandler;

public class StreamHandler extends StreamIoHandler implements ServerAware
{
    private static class RequestTask implements Runnable
    {
        private InputStream input;

        private OutputStream output;

        private IoSession session;

        private StreamHandler handler;

        public RequestTask(StreamHandler handler, IoSession session, InputStream input, OutputStream output)
        {
            super();
            this.handler = handler;
            this.session = session;
            this.input = input;
            this.output = output;
        }

        public void run()
        {
            try
            {
                // The loop condition is checked only after the method returns, so a call that
                // blocks keeps its pass open. Each pass gets the same session and streams.
                do
                {

                    logger.debug("是/否长连接：" + handler.longConnection);
                    // The service object is looked up again on every pass.
                    Object service = MagicFactory.getService(handler.methodDef.getServiceDef().getService());
                    handler.methodDef.getMethod().invoke(service, session, input, output, handler.server.getProperties());
                }
                //如果是长连接则轮询
                while (handler.longConnection && session.isConnected() && !session.isClosing());

            }
            catch (Throwable e)
            {
                // The exception is unwrapped before logging, and the session is closed so the
                // client does not wait on a failed call.
                e = ExceptionUtil.trimInvocationException(e);
                logger.error("调用" + handler.serviceName + "出错", new FilterException(e));
                session.close();
            }
        }
    }

    static Logger logger = Logger.getLogger(StreamHandler.class);

    SocketNioServer server;

    MethodDef methodDef;

    String serviceName;

    boolean longConnection = false;

    public SocketNioServer getServer()
    {
        return server;
    }

    protected void processStreamIo(IoSession session, InputStream in, OutputStream out)
    {
        // Work runs on a pool thread, so the service method's blocking stream reads do not hold
        // the calling thread.
        MagicFactory.getGlobalThreadPool().execute(new RequestTask(this, session, in, out));
    }

    public void setServer(SocketNioServer server)
    {
        this.server = server;

        this.longConnection = Boolean.parseBoolean(server.getProperty("longConnection", "false"));
        //如果是长连接，则不需要读取超时的设定
        int readTimeout = Integer.parseInt(server.getProperty("readTimeout", "30"));

        if (!longConnection)
        {
            this.setReadTimeout(readTimeout);
        }
        this.setWriteTimeout(Integer.parseInt(server.getProperty("writeTimeout", "30")));

        // Here the handler property names a service method, not a class.
        serviceName = server.getProperty(SocketNioServer.HANDLER);

        if (serviceName == null)
        {
            throw new MagicException("no handler specified");
        }

        ServiceHelper helper = MagicFactory.getService(ServiceHelper.class);

        // A null MethodDef means no service method matches the name, and setup stops with
        // MagicException.
        methodDef = helper.findMethodDef(serviceName);
        if (methodDef == null)
        {
            throw new MagicException("没有发现" + serviceName);
        }
    }

}
