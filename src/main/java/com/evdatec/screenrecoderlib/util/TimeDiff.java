package com.evdatec.screenrecoderlib.util;

/**
 * Measures a frame's age on the PC's clock: the PC's time arrives in its answer to CMD_LINK.
 */
public class TimeDiff {
    private static long pcOffsetMs;

    public static void setPcTime(long pcMs) {
        pcOffsetMs = pcMs - System.currentTimeMillis();
    }

    public long delayMs_unified(long senderMs) {
        return System.currentTimeMillis() + pcOffsetMs - senderMs;
    }
}
