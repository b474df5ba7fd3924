package com.evdatec.eduscreenshare2.widget;

import android.app.Activity;

import com.evdatec.screenrecoderlib.activity.ScreenRecorderActivity;

public class WidgetUtils {

    /**
     * Transparent status bar drawn over the content, the same as the casting screen uses.
     */
    public static void setWindowStatusBar(Activity activity, boolean setDarkBar) {
        ScreenRecorderActivity.setWindowStatusBar(activity, setDarkBar);
    }
}
