package com.evdatec.cast;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import natives.YuvUtils;

/** YuvUtils' layouts on small NV21 frames: luma first, then V,U pairs (one per 2x2 pixels). */
public class YuvUtilsTest {

    @Test
    public void rotate180And270() {
        byte[] src = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
        byte[] dst = new byte[src.length];
        YuvUtils.nativeRotateNV21(src, dst, 4, 2, 180);
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11}, dst);
        YuvUtils.nativeRotateNV21(src, dst, 4, 2, 270);
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11}, dst);
    }

    @Test
    public void nv21ToI420() {
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
        YuvUtils.nativeNV21ToYUV420p(frame, 4, 2);
        // U plane (11, 13), then V plane (10, 12).
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 11, 13, 10, 12}, frame);
    }
}
