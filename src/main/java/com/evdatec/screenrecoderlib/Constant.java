/*
 * Holds shared protocol constants: an Android client flag, a packet header marker, a packet length
 * and a heartbeat code.
 */
package com.evdatec.screenrecoderlib;

public class Constant {
    /**
     * 用户标志：安卓
     */
    public final static int Flag_Android = 0x60;
    public static final int PRO_HEAD = 0X2018;
    public static final int PRO_LENGTH = 1024;
    public static final int PRO_HEART_BEAT = 0x0001;

}
