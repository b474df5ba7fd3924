package com.evdatec.eduscreenshare2.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * The back camera (android.hardware.Camera) for the camera cast: a preview on a SurfaceHolder
 * and NV21 preview frames of PREVIEW_WIDTH x PREVIEW_HEIGHT through a callback buffer.
 */
public class CameraUtils {
    private static final String TAG = "[edu_cast]";
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;
    private static CameraUtils instance;
    private Context mContext;
    private Camera mCamera;
    private int mCameraId = 0;
    private SurfaceHolder mSurfaceHolder;
    private OnPreviewFrameResult mPreviewListener;

    public interface OnPreviewFrameResult {
        void onPreviewResult(byte[] data, Camera camera);
    }

    public interface OnCameraFocusResult {
        void onFocusResult(boolean result);
    }

    private CameraUtils(Context context) {
        mContext = context;
    }

    public static CameraUtils getCamManagerInstance(Context context) {
        if (instance == null) {
            instance = new CameraUtils(context);
        }
        instance.mContext = context;
        return instance;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    public void setOnPreviewResult(OnPreviewFrameResult listener) {
        mPreviewListener = listener;
    }

    public Camera getCameraInstance() {
        return mCamera;
    }

    public void createCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(mCameraId);
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            params.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(params);
            setOrientation();
        } catch (Exception e) {
            Log.e(TAG, "open camera failed", e);
            mCamera = null;
        }
    }

    public void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            Log.e(TAG, "preview display failed", e);
        }
        mCamera.addCallbackBuffer(new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2]);
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (mPreviewListener != null) {
                    mPreviewListener.onPreviewResult(data, camera);
                }
            }
        });
        mCamera.startPreview();
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
        }
    }

    public void destroyCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void cameraFocus(final OnCameraFocusResult listener) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (listener != null) {
                        listener.onFocusResult(success);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "focus failed", e);
        }
    }

    /** Turns the preview to the way the screen is turned. */
    public void setOrientation() {
        if (mCamera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        mCamera.setDisplayOrientation((info.orientation - rotation * 90 + 360) % 360);
    }
}
