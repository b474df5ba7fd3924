/*
 * Reports a window's rotation and orientation together as two int values.
 */
package com.evdatec.screenrecoderlib.listener;

public interface OnWindowOrientationChanged {
    void setWindowOrientation(int rotation, int orientation);
}
