/*
 * Receives a received command as a single int direction value.
 */
package com.evdatec.screenrecoderlib.listener;

public interface OnReceiveCmdListener {
    void onReceive(int direction);
}
