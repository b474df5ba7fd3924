/*
 * Stand-in for the Bugly crash and upgrade reporting SDK, a remote service of its vendor.
 * Nothing leaves this machine: init only notes that it was called.
 */
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {

    public static void init(Context context, String appId, boolean isDebug) {
        Log.i("Bugly", "crash reporting stand-in: nothing is sent (" + appId + ")");
    }
}
