/*
 * MINA handler base for a byte-forwarding proxy. Each session's attachment is its peer session;
 * received buffers are copied and written to the peer, and when either side closes, both are
 * detached and the other side is closed.
 */
package com.gd.magic.socket;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TrafficMask;

/**
 * TCP代理的会话处理基类: 会话的attachment是对端会话,
 * 收到的字节复制后写给对端,一端关闭时关闭另一端
 */
public abstract class AbstractProxyIoHandler extends IoHandlerAdapter
{
    static Logger logger = Logger.getLogger(AbstractProxyIoHandler.class);

    /**
     * 对端会话连上之前暂停读写,连上后由ClientToProxyIoHandler恢复(TrafficMask.ALL)
     */
    public void sessionCreated(IoSession session) throws Exception
    {
        session.setTrafficMask(TrafficMask.NONE);
    }

    public void messageReceived(IoSession session, Object message) throws Exception
    {
        IoSession peer = (IoSession) session.getAttachment();
        if (peer == null)
        {
            // 对端已关闭
            return;
        }
        // 收到的缓冲区在本方法返回后被MINA回收,须复制一份再写
        ByteBuffer rb = (ByteBuffer) message;
        // Sized to the unread bytes only; flip then sets the limit to what was copied, so the peer
        // write sends exactly those bytes.
        ByteBuffer wb = ByteBuffer.allocate(rb.remaining());
        wb.put(rb);
        wb.flip();
        peer.write(wb);
    }

    public void sessionClosed(IoSession session) throws Exception
    {
        IoSession peer = (IoSession) session.getAttachment();
        if (peer != null)
        {
            // Both attachments are cleared before peer.close, so the peer's own sessionClosed
            // finds null and does not close back, and messages arriving late are dropped.
            peer.setAttachment(null);
            session.setAttachment(null);
            peer.close();
        }
    }

    public void exceptionCaught(IoSession session, Throwable cause) throws Exception
    {
        logger.warn("proxy session " + session.getRemoteAddress() + " failed", cause);
        // Closing fires sessionClosed, which then closes the peer session as well.
        session.close();
    }
}
