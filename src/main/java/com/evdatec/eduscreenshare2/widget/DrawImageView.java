package com.evdatec.eduscreenshare2.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The view that the upload result screen shows the sent photo in.
 */
public class DrawImageView extends AppCompatImageView {

    public DrawImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
