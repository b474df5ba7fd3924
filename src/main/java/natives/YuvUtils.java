package natives;

/**
 * NV21 frame conversions for the camera cast. The names are those of the native library the code
 * calls; no native library loads here, so they are plain Java.
 * NV21: w*h luma bytes, then w*h/2 chroma bytes as V,U pairs (one pair per 2x2 pixels).
 */
public class YuvUtils {

    /** Rotates src (w x h) clockwise by 90, 180 or 270 degrees into dst; other angles copy. */
    public static void nativeRotateNV21(byte[] src, byte[] dst, int w, int h, int degrees) {
        int frame = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst[target(x, y, w, h, degrees)] = src[y * w + x];
            }
        }
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                int s = frame + y * w + x * 2;
                int t = frame + target(x, y, w / 2, h / 2, degrees) * 2;
                dst[t] = src[s];
                dst[t + 1] = src[s + 1];
            }
        }
    }

    // Index of source point (x, y) of a w x h plane in the rotated plane.
    private static int target(int x, int y, int w, int h, int degrees) {
        switch (degrees % 360) {
            case 90:
                return x * h + (h - 1 - y);
            case 180:
                return (h - 1 - y) * w + (w - 1 - x);
            case 270:
                return (w - 1 - x) * h + y;
            default:
                return y * w + x;
        }
    }

    /** NV21 to I420 (YUV420p) in place: the V,U pairs become a U plane followed by a V plane. */
    public static void nativeNV21ToYUV420p(byte[] data, int w, int h) {
        int frame = w * h;
        int quarter = frame / 4;
        byte[] vu = new byte[quarter * 2];
        System.arraycopy(data, frame, vu, 0, vu.length);
        for (int i = 0; i < quarter; i++) {
            data[frame + i] = vu[i * 2 + 1];
            data[frame + quarter + i] = vu[i * 2];
        }
    }

    /** NV21 to NV12 (YUV420sp) in place: each V,U pair becomes U,V. */
    public static void nativeNV21ToYUV420sp(byte[] data, int w, int h) {
        int end = w * h * 3 / 2;
        for (int i = w * h; i + 1 < end; i += 2) {
            byte v = data[i];
            data[i] = data[i + 1];
            data[i + 1] = v;
        }
    }
}
