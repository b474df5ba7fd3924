/*
 * Lets callers reach the control socket and hand on a PC command.
 */
package com.evdatec.screenrecoderlib.util;

import java.net.Socket;

public interface SocketDataTransfer {
    Socket getSocketCtrl();

    void receiveCmd(int cmd);
}
