package com.evdatec.cameralib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdatec.cameralib.listener.ClickListener;
import com.evdatec.cameralib.listener.ErrorListener;
import com.evdatec.cameralib.listener.JCameraListener;
import com.evdatec.eduscreenshare2.rc.R;

/**
 * The back camera's preview with a capture button between a left (back) and a right (album) button. A capture gives
 * JCameraListener.captureSuccess the photo, turned upright, and closes the camera until the next onResume.
 */
public class JCameraView extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "[edu_cast]";

    private final SurfaceView surfaceView;
    private Camera camera;
    private int pictureRotation;
    private boolean surfaceReady;
    private String saveVideoPath;
    private int features;
    private int mediaQuality;
    private ErrorListener errorListener;
    private JCameraListener jCameraListener;
    private ClickListener leftClickListener;
    private ClickListener rightClickListener;

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        float dp = getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(0, 0, 0, (int) (24 * dp));
        bar.addView(sideButton(R.string.back, v -> {
            if (leftClickListener != null) leftClickListener.onClick();
        }), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        View capture = new View(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.WHITE);
        ring.setStroke((int) (6 * dp), Color.LTGRAY);
        capture.setBackground(ring);
        capture.setOnClickListener(v -> capture());
        bar.addView(capture, new LinearLayout.LayoutParams((int) (72 * dp), (int) (72 * dp)));
        bar.addView(sideButton(R.string.photo_choose, v -> {
            if (rightClickListener != null) rightClickListener.onClick();
        }), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private TextView sideButton(int text, OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(listener);
        return button;
    }

    public void setSaveVideoPath(String saveVideoPath) {
        this.saveVideoPath = saveVideoPath;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public void setMediaQuality(int mediaQuality) {
        this.mediaQuality = mediaQuality;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setJCameraListener(JCameraListener jCameraListener) {
        this.jCameraListener = jCameraListener;
    }

    public void setLeftClickListener(ClickListener leftClickListener) {
        this.leftClickListener = leftClickListener;
    }

    public void setRightClickListener(ClickListener rightClickListener) {
        this.rightClickListener = rightClickListener;
    }

    /** Opens the back camera; the preview starts once the surface is there. */
    public void onResume() {
        if (camera == null) {
            try {
                int id = 0;
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        id = i;
                        break;
                    }
                }
                Camera.getCameraInfo(id, info);
                int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
                pictureRotation = (info.orientation - rotation * 90 + 360) % 360;
                camera = Camera.open(id);
                camera.setDisplayOrientation(pictureRotation);
            } catch (RuntimeException e) {
                Log.e(TAG, "camera open failed", e);
                camera = null;
                if (errorListener != null) errorListener.onError();
                return;
            }
        }
        startPreview();
    }

    public void onPause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera preview failed", e);
            if (errorListener != null) errorListener.onError();
        }
    }

    private void capture() {
        if (camera == null) return;
        try {
            camera.takePicture(null, null, this::onPicture);
        } catch (RuntimeException e) {
            Log.e(TAG, "capture failed", e);
        }
    }

    private void onPicture(byte[] data, Camera cam) {
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        onPause();
        if (bitmap == null) {
            if (errorListener != null) errorListener.onError();
            return;
        }
        if (pictureRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(pictureRotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        if (jCameraListener != null) jCameraListener.captureSuccess(bitmap);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) camera.stopPreview();
    }
}
