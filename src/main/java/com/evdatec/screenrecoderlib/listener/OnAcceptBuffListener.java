/*
 * Receives len bytes of data, taken from buff starting at offset.
 */
package com.evdatec.screenrecoderlib.listener;

public interface OnAcceptBuffListener {
    void acceptBuff(byte[] buff, int offset, int len);
}
