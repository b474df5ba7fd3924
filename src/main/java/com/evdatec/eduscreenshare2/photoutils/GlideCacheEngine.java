/*
 * Gives the picture selector library a local cache path for a URL by downloading it through
 * ImageCacheUtils with Glide 4. One shared instance is created lazily in createCacheEngine, under
 * a class lock with a second null check.
 */
package com.evdatec.eduscreenshare2.photoutils;

import android.content.Context;

import com.luck.picture.lib.engine.CacheResourcesEngine;

import java.io.File;

/**
 * @describe Glide缓存引擎
 */

public class GlideCacheEngine implements CacheResourcesEngine {

    /**
     * Glide的版本号，3代表是V3版本，4代表是V4版本
     */
    private static final int GLIDE_VERSION = 4;


    private static GlideCacheEngine instance;

    @Override
    public String onCachePath(Context context, String url) {
        File file = ImageCacheUtils.getCacheFileTo4x(context, url);
        if (file != null) {
            return file.getAbsolutePath();
        }
        // An empty string stands for a failed or interrupted download.
        return "";
    }

    private GlideCacheEngine() {
    }

    public static GlideCacheEngine createCacheEngine() {
        if (null == instance) {
            synchronized (GlideCacheEngine.class) {
                if (null == instance) {
                    instance = new GlideCacheEngine();
                }
            }
        }

        return instance;
    }
}
