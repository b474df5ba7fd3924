package com.evdatec.screenrecoderlib.util;

import android.view.KeyEvent;

/**
 * The soft keyboard's keys that LivePlayActivity turns into characters for the PC.
 */
public class SoftInputKeyCode {
    public static final int KEYCODE_DEL = KeyEvent.KEYCODE_DEL;
    public static final int KEYCODE_ENTER = KeyEvent.KEYCODE_ENTER;
    public static final int KEYCODE_FORWARD_DEL = KeyEvent.KEYCODE_FORWARD_DEL;
    public static final int KEYCODE_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int KEYCODE_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

    /**
     * The character the PC types for the key: backspace, carriage return or delete; 0 for others.
     */
    public static int UnicodeReturn(int keyCode) {
        switch (keyCode) {
            case KEYCODE_DEL:
                return 8;
            case KEYCODE_ENTER:
                return 13;
            case KEYCODE_FORWARD_DEL:
                return 127;
            default:
                return 0;
        }
    }
}
