package com.evdatec.screenrecoderlib.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens opened from the main screen, finished all at once when the link ends.
 */
public class ActivityUtil {
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void destroyAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
