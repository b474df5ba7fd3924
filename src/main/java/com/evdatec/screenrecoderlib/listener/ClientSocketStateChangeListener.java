/*
 * Callbacks for the client socket's network link: connected, failed to connect, and broken.
 */
package com.evdatec.screenrecoderlib.listener;

public interface ClientSocketStateChangeListener {
    // 客户端Socket网络连接成功
    void clientSocketLinkSuccess();

    // 客户端Socket网络连接失败
    void clientSocketLinkFailed();

    // 客户端Socket网络断开
    void clientSocketBreak();
}
