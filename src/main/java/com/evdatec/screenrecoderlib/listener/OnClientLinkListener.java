/*
 * Hands over the Socket of each newly linked client.
 */
package com.evdatec.screenrecoderlib.listener;

import java.net.Socket;

public interface OnClientLinkListener {
    public void newClientLink(Socket socket);
}
