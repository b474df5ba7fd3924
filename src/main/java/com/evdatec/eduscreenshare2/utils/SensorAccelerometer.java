package com.evdatec.eduscreenshare2.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer: reports each move, and once when the phone has been still for
 * STILL_MS after moving (the camera screens refocus then).
 */
public class SensorAccelerometer implements SensorEventListener {
    private static final int MOVE_THRESHOLD = 2;
    private static final long STILL_MS = 500;
    private static SensorAccelerometer instance;
    private SensorManager mSensorManager;
    private OnSensorChangedResult mListener;
    private int lastX, lastY, lastZ;
    private boolean moving, first;
    private long lastMoveNs;

    public interface OnSensorChangedResult {
        void onMoving(int x, int y, int z);

        void onStopped();
    }

    public static SensorAccelerometer getSensorInstance() {
        if (instance == null) {
            instance = new SensorAccelerometer();
        }
        return instance;
    }

    public void startSensorAccelerometer(Context context, OnSensorChangedResult listener) {
        mListener = listener;
        first = true;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopSensorAccelerometer() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mListener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int x = (int) event.values[0];
        int y = (int) event.values[1];
        int z = (int) event.values[2];
        int delta = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
        lastX = x;
        lastY = y;
        lastZ = z;
        if (mListener == null) {
            return;
        }
        if (delta > MOVE_THRESHOLD || first) {
            first = false;
            moving = true;
            lastMoveNs = event.timestamp;
            mListener.onMoving(x, y, z);
        } else if (moving && event.timestamp - lastMoveNs > STILL_MS * 1000000L) {
            moving = false;
            mListener.onStopped();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
