// Stand-in for PictureSelector 2.x's CacheResourcesEngine (com.luck.picture.lib): a local path for a remote image.
package com.luck.picture.lib.engine;

import android.content.Context;

public interface CacheResourcesEngine {
    String onCachePath(Context context, String url);
}
