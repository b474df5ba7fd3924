package com.evdatec.screenrecoderlib.util;

import java.math.BigDecimal;

public class ScreenUtils {

    /**
     * Little-endian, as the frame's length field is sent.
     */
    public static int bytesToInt(byte[] src) {
        return (int) bytesToLong(src);
    }

    public static long bytesToLong(byte[] src) {
        long value = 0;
        for (int i = src.length - 1; i >= 0; i--) {
            value = (value << 8) | (src[i] & 0xff);
        }
        return value;
    }

    /**
     * v1 / v2 rounded half up to scale decimals.
     */
    public static double div(double v1, double v2, int scale) {
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
