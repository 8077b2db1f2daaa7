/*
 * Variant of SocketNioServer that always builds a StreamHandler instead of loading the handler
 * property as a class. StreamHandler then reads that property as the name of a service method.
 */
package com.gd.magic.socket;

import com.gd.magic.MagicException;

import org.apache.mina.common.IoHandler;

public class SocketStreamServer extends SocketNioServer
{
    @Override
    protected IoHandler createIoHandler()
    {
        IoHandler handler;
        try
        {
            handler = new StreamHandler();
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
}
