/*
 * Reads an image from a content URI at a reduced resolution and saves it as a JPEG file. savePic
 * gets the bitmap from getBitmapFromUri, which opens the URI twice. The first pass reads only the
 * image bounds, and the second decodes pixels with a sample size worked out from those bounds and
 * the w and h limits.
 */
package com.evdatec.eduscreenshare2.photoutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @describe Bitmap工具类
 */

public class BitmapUtils {

    /**
     * 保存Bitmap到对应的本地路径
     */
    public static boolean savePic(Uri beforeUri, String targetPath, Context context, int w, int h) {
        // Decodes a scaled-down copy of the image at the URI and overwrites targetPath with it as
        // a JPEG at quality 90, creating parent folders. Returns false when decoding fails or the
        // file cannot be opened or written.
        Bitmap bitmap = getBitmapFromUri(beforeUri, context, w, h);
        if (bitmap == null) {
            return false;
        }
        FileOutputStream fos = null;
        File file = new File(targetPath);

        // Any existing file at the target is deleted first, then replaced by the new stream.
        if (file.exists()) {
            file.delete();
        }

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            fos = new FileOutputStream(file);

            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally block closes the stream on every path, including an early return after a
            // failed compress.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after compress succeeded; an IOException from close is logged and does not
        // change the result.
        return true;
    }

    /**
     * 按比例采样读取图片
     *
     * @param uri 图片uri
     * @return 采样后的图片
     */
    private static Bitmap getBitmapFromUri(Uri uri, Context context, int w, int h) {
        InputStream in = null;
        Bitmap sampleBitmap = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (in == null) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels. It consumes
        // the stream, so the stream is closed and the URI reopened before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);

        //倍率
        int sampleSize = 1;

        try {
            in.available();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int sampleW = options.outWidth;
        int sampleH = options.outHeight;
        // BitmapFactory leaves -1 in outWidth or outHeight when the header cannot be decoded, and
        // null is returned then.
        if (sampleW == -1 || sampleH == -1) {
            return null;
        }

        //缩小比例：宽图与h比较，高图与w比较
        if (sampleW >= sampleH && sampleW > h) {
            sampleSize = (int) ((float) sampleW / (float) h);
        } else if (sampleW < sampleH && sampleH > w) {
            sampleSize = (int) ((float) sampleH / (float) w);
        }

        // A negative w or h gives a negative ratio, which is reset to 1 so the decode does not
        // scale.
        if (sampleSize <= 0) {
            sampleSize = 1;
        }

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = sampleSize;
        option.inDither = true;

        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        sampleBitmap = BitmapFactory.decodeStream(in, null, option);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sampleBitmap;
    }
}
