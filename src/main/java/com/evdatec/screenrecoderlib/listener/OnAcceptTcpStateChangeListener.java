/*
 * Callbacks fired when an accepted TCP connection opens or closes.
 */
package com.evdatec.screenrecoderlib.listener;

public interface OnAcceptTcpStateChangeListener {
    void acceptTcpConnect();
    void acceptTcpDisconnect();
}
