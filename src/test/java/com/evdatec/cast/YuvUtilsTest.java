package com.evdatec.cast;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import natives.YuvUtils;

/** YuvUtils' layouts on small NV21 frames: luma first, then V,U pairs (one per 2x2 pixels). */
public class YuvUtilsTest {

    @Test
    public void rotate90() {
        byte[] src = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 25, 26, 27};
        byte[] dst = new byte[src.length];
        YuvUtils.nativeRotateNV21(src, dst, 4, 4, 90);
        // Each new row is an old column read bottom up; the chroma pairs turn the same way.
        assertArrayEquals(new byte[]{12, 8, 4, 0, 13, 9, 5, 1, 14, 10, 6, 2, 15, 11, 7, 3, 24, 25, 20, 21, 26, 27, 22, 23}, dst);
    }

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
    public void nv21ToI420AndNv12() {
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
        YuvUtils.nativeNV21ToYUV420p(frame, 4, 2);
        // U plane (11, 13), then V plane (10, 12).
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 11, 13, 10, 12}, frame);
        frame = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
        YuvUtils.nativeNV21ToYUV420sp(frame, 4, 2);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 11, 10, 13, 12}, frame);
    }
}
