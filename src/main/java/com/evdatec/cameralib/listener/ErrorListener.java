package com.evdatec.cameralib.listener;

/**
 * Camera failures of JCameraView.
 */
public interface ErrorListener {
    void onError();

    void AudioPermissionError();
}
