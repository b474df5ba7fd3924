/*
 * Downloads a URL into Glide's cache and returns the cached file, blocking the caller until it is
 * done. The two helpers use the Glide 4 and Glide 3 request styles, and each returns null after
 * logging any exception.
 */
package com.evdatec.eduscreenshare2.photoutils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/**
 * @describe 图片缓存工具类
 */

public class ImageCacheUtils {

    /**
     * 获取文件本地的以url为地址的缓存路径
     */
    public static File getCacheFileTo4x(Context context, String url) {
        File file;
        try {
            file = Glide.with(context)
                    .downloadOnly()
                    .load(url)
                    .submit()
                    .get();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取文件本地的以url为地址的缓存路径
     */
    public static File getCacheFileTo3x(Context context, String url) {
        FutureTarget<File> future = null;
        try {
            future = Glide.with(context)
                    .load(url)
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
