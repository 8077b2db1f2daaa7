package com.gd.magic.socket;

/**
 * ProxyIoHandler implementation for server to proxy session communication.
 *
 */
public class ServerToProxyIoHandler extends AbstractProxyIoHandler
{

}
