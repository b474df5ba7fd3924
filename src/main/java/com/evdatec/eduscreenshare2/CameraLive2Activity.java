/*
 * Shows a full-screen camera preview and, while casting is on, turns each preview frame into a
 * rotated YUV frame queued for the CameraLiveUtil2 encoder. The SurfaceHolder callbacks open and
 * close the camera through CameraUtils. They also run an accelerometer listener that refocuses the
 * camera when the device stops moving. The control button toggles casting: starting spawns a
 * thread that asks ScreenRecorderCtrl to begin and opens the video socket, and stopping spawns one
 * that sends the end command and closes that socket. Both threads then wait in readData for a
 * start or end reply on the control socket, and the volatile waitingTp flag they share with
 * shutDownThread ends that wait.
 */
package com.evdatec.eduscreenshare2;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.eduscreenshare2.utils.CameraLiveUtil2;
import com.evdatec.eduscreenshare2.utils.CameraUtils;
import com.evdatec.eduscreenshare2.utils.SensorAccelerometer;
import com.evdatec.screenrecoderlib.Constant;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.LibConstant;

import java.io.InputStream;
import java.net.Socket;

import natives.YuvUtils;

public class CameraLive2Activity extends AppCompatActivity implements SurfaceHolder.Callback {
    static String TAG = "CameraLiveActivity";
    /**
     * Maps keys 0 to 3 to angles in degrees; filled once in the static block below.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private TextView camera_control;
    TextView orient_control;
    private CameraUtils mCamManager;
    private CameraLiveUtil2 cameraLiveUtil;
    private SurfaceView mTextureView;// 预览显示的view，对应布局中的camera_textureview控件
    private static SensorAccelerometer mSensorAccelerometer;
    /**
     * Loop flag for readData; volatile because shutDownThread clears it on the UI thread while a
     * casting thread reads it.
     */
    volatile boolean waitingTp = true;
    private boolean isStart = false;
    private boolean isYUV420P = false;
    /**
     * Grows by 90 on each orient_control click and is never wrapped, so it is read modulo 360.
     */
    int rotationAngle = 90;
    boolean rotated = true;
    boolean paused = false;
    /**
     * Sized for one NV21 frame: a full luma plane plus half as many chroma bytes, e.g. 640x480
     * gives 307200 + 153600 = 460800.
     */
    byte[] nv21 = new byte[CameraUtils.PREVIEW_WIDTH * CameraUtils.PREVIEW_HEIGHT * 3 / 2];

    static {
        ORIENTATIONS.append(0, 90);
        ORIENTATIONS.append(1, 0);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//去除信息栏
        this.setContentView(R.layout.activity_camera_live2);
        mCamManager = CameraUtils.getCamManagerInstance(this);
        mTextureView = (SurfaceView) findViewById(R.id.camera_textureview);
        mTextureView.getHolder().addCallback(this);
        camera_control = (TextView) findViewById(R.id.camera_control);
        camera_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isStart flips only after the start or stop call, and the button drawable shows
                // the action the next click will take.
                if (!isStart) {
                    startRecordingVideo();
                    camera_control.setBackground(getResources().getDrawable(R.mipmap.stop));
                    isStart = true;
                } else {
                    stopRecordingVideo();
                    camera_control.setBackground(getResources().getDrawable(R.mipmap.video));
                    isStart = false;
                }
            }
        });
        camera_control.setVisibility(View.VISIBLE);

        mSensorAccelerometer = SensorAccelerometer.getSensorInstance();
        getYUVType();

        findViewById(R.id.orient_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast shows the angle before the increment: the first click shows 90 and
                // leaves 180, and the fourth click leaves 450, so the fifth toast reads 90 again.
                String toast = "rotation:" +  (rotationAngle % 360);
                Toast.makeText(CameraLive2Activity.this, toast, Toast.LENGTH_LONG).show();
                rotationAngle = rotationAngle + 90;
                savePicture = true;
            }
        });
    }



    private void getYUVType() {
        // Below Android 8.0 (API 26) frames go to planar YUV420, otherwise to semi-planar; the
        // choice is fixed once in onCreate.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            isYUV420P = true;
        } else {
            isYUV420P = false;
        }
    }





    /**
     * Walks every codec in list order and returns the first encoder listing mimeType, ignoring
     * case, or null when none does.
     */
    private MediaCodecInfo selectSupportCodec(String mimeType) {
        int numCodec = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodec; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first of the codec's color formats for mimeType that isCodecRecognizedFormat
     * accepts, or 0 when none is.
     */
    private int selectSupportColorFormat(MediaCodecInfo mediaCodecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities cap = mediaCodecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < cap.colorFormats.length; i++) {
            int colorFormat = cap.colorFormats[i];
            if (isCodecRecognizedFormat(colorFormat)) {
                return colorFormat;
            }
        }
        return 0;
    }

    private boolean isCodecRecognizedFormat(int colorFormat) {
        // Only semi-planar YUV420 is accepted.
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCamManager.setSurfaceHolder(holder);
        mCamManager.setOnPreviewResult(mPreviewListener);
        mCamManager.createCamera();
        mCamManager.startPreview();
        // The encoder helper is built once and kept when the surface is recreated; the preview
        // size and 20 are its arguments.
        if (cameraLiveUtil == null) {
            cameraLiveUtil = new CameraLiveUtil2(CameraUtils.PREVIEW_WIDTH, CameraUtils.PREVIEW_HEIGHT, 20);
        }
        startSensorAccelerometer();
    }

    //转换预览数据给编码器
    private CameraUtils.OnPreviewFrameResult mPreviewListener = new CameraUtils.OnPreviewFrameResult() {
        @Override
        public void onPreviewResult(byte[] data, Camera camera) {
            // The camera buffer is handed back for reuse at once, so the rotated branch copies
            // into a newly allocated nv21c and the queued array is never that buffer.
            mCamManager.getCameraInstance().addCallbackBuffer(data);
            byte[] nv21c = new byte[CameraUtils.PREVIEW_WIDTH * CameraUtils.PREVIEW_HEIGHT * 3 / 2];
            int w = CameraUtils.PREVIEW_WIDTH;
            int h = CameraUtils.PREVIEW_HEIGHT;
            Log.d(TAG, "Camera2- interval is enter>>>:onPreviewResult：" + isStart + "，" + data.length);
            if (rotated) {
                // The rotation is fixed at 90 degrees here; rotationAngle only feeds the toast.
                YuvUtils.nativeRotateNV21(data, nv21c, w , h , 90);
                // The conversion is given only nv21c, and that same array is queued below.
                if (isYUV420P)
                    YuvUtils.nativeNV21ToYUV420p(nv21c, w , h );
                else
                    YuvUtils.nativeNV21ToYUV420sp(nv21c, w , h );
                // When the queue already holds ten or more frames the oldest is dropped before
                // adding, so stale frames are discarded instead of piling up.
                if (isStart && !paused && cameraLiveUtil.myuvQueue.size() >= 10) {
                    cameraLiveUtil.myuvQueue.poll();
                    Log.d(TAG, "Camera2- interval is enter>>>:myuvQueue.poll" + isStart);
                }
                try {
                    if (isStart && !paused) {
                        cameraLiveUtil.myuvQueue.put(nv21c);
                        Log.d(TAG, "Camera2- interval is enter>>>:myuvQueue.put" + nv21c.length + "," + w + "," + h);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
            } else {
                // Without rotation the camera's own buffer is converted and queued, and paused is
                // not checked here.
                if (isYUV420P)
                    YuvUtils.nativeNV21ToYUV420p(data, w , h);
                else
                    YuvUtils.nativeNV21ToYUV420sp(data, w , h);
                if (isStart && cameraLiveUtil.myuvQueue.size() >= 10) {
                    cameraLiveUtil.myuvQueue.poll();
                    Log.d(TAG, "Camera2- interval is enter>>>:myuvQueue.poll" + isStart);
                }
                try {
                    if (isStart) {
                        cameraLiveUtil.myuvQueue.put(data);
                        Log.d(TAG, "Camera2- interval is enter>>>:myuvQueue.put" + data.length);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The accelerometer listener is stopped along with the camera, since its callback focuses
        // through mCamManager.
        mCamManager.stopPreview();
        mCamManager.destroyCamera();
        stopSensorAccelerometer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends any readData wait when the activity leaves the foreground.
        shutDownThread();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed and sends the end command whether or not casting was
        // started.
        stopRecordingVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shutDownThread();
        // Records when this camera screen closed in a shared static.
        LibConstant.lastCameraShare = System.currentTimeMillis();
        if (cameraLiveUtil != null)
            cameraLiveUtil.releaseCameraLive();

    }


    private void startSensorAccelerometer() {
        if (mSensorAccelerometer == null) {
            return;
        }
        mSensorAccelerometer.startSensorAccelerometer(this, new SensorAccelerometer.OnSensorChangedResult() {
            @Override
            public void onMoving(int x, int y, int z) {

            }

            @Override
            public void onStopped() {
                // When the device settles the camera is asked to refocus; the result is ignored.
                mCamManager.cameraFocus(new CameraUtils.OnCameraFocusResult() {
                    @Override
                    public void onFocusResult(boolean isSuccess) {

                    }
                });
            }
        });
    }

    private void stopSensorAccelerometer() {
        if (mSensorAccelerometer == null)
            return;
        mSensorAccelerometer.stopSensorAccelerometer();
    }

    Thread tpEndThread;
    Thread tpStartThread;

    /**
     * Clearing waitingTp makes a running readData loop exit at its next check; the thread fields
     * are only cleared, not interrupted or joined, so a read already blocked keeps blocking.
     */
    private void shutDownThread() {
        waitingTp = false;
        if (tpStartThread != null)
            tpStartThread = null;
        if (tpEndThread != null)
            tpEndThread = null;
    }

    private void closeCameraBroad() {
        shutDownThread();
        // The end command goes out on the control channel before the video socket is closed, then
        // readData waits for the reply before the local encoder is stopped.
        tpEndThread = new Thread() {
            public void run() {
                ScreenRecorderCtrl mScrRecoderCtrl = ScreenRecorderCtrl.getInstance();
                byte[] b = SocketService.intToByte2(LibConstant.CMD_END_TOU_PING);
                mScrRecoderCtrl.getSocketService().doNextWork(b);

                mScrRecoderCtrl.getSocketService().video_CloseSckt();
                readData();

                if (cameraLiveUtil != null)
                    cameraLiveUtil.stopCameraLive();
            }
        };
        tpEndThread.start();
    }

    private void startCameraBroad() {
        shutDownThread();
        // Starting casting, opening the video socket and waiting for the start reply run off the
        // UI thread because they do socket I/O.
        tpStartThread = new Thread(new Runnable() {
            public void run() {
                ScreenRecorderCtrl mScreenRecorderCtrl = ScreenRecorderCtrl.getInstance();
                mScreenRecorderCtrl.startTouPing();
                mScreenRecorderCtrl.getSocketService().getSocketVideo();
                readData();
            }
        });
        tpStartThread.start();
    }

    /**
     * Static, so one count is shared by all instances and both casting threads.
     */
    static int waitCounts;

    public void readData() {
        SocketService socketService = ScreenRecorderCtrl.getInstance().getSocketService();

        if (socketService == null) {
            return;
        }

        Socket socketCtrl = socketService.getSocketCtrl();
        if (socketCtrl == null) {
            Log.i("[SocketService]", "[readData] socketCtrl == null, do nothing.");
            return;
        }

        InputStream is = null;
        byte[] buffer = new byte[Constant.PRO_LENGTH];
        waitCounts = 0;
        // Set back to true here because both callers run shutDownThread just before, which leaves
        // it false.
        waitingTp = true;
        while (waitingTp) {
            try {
                is = socketCtrl.getInputStream();
                if (is == null) {
                    continue;
                }
                // One read of up to PRO_LENGTH bytes is treated as one message; a read returning 0
                // or -1 falls through to the sleep.
                if (is.read(buffer) > 0) {
                    int head = byte2ToInt(buffer, 0);
                    // The first two bytes must equal PRO_HEAD or reading stops at once.
                    if (head != Constant.PRO_HEAD) {
                        Log.e("[SocketService]", "[readData] head doesn't equal Pro_Head");
                        break;
                    }

                    // The command is the little-endian 16-bit value after the two-byte head;
                    // either the start or the end reply ends the wait.
                    int cmd = byte2ToInt(buffer, 2);
                    Log.e("[SocketService]", "[readData] cmd = " + cmd);
                    if (cmd == LibConstant.CMD_START_TOU_PING) {
                        waitingTp = false;
                        break;
                    }
                    if (cmd == LibConstant.CMD_END_TOU_PING) {
                        waitingTp = false;
                        break;
                    }
                }
                // Without a matching reply each pass sleeps 400 ms; after the 41st pass waitCounts
                // is 41 and the loop gives up, about 16.4 s of sleep plus any time blocked in
                // read.
                SystemClock.sleep(400);
                waitCounts++;
                if (waitCounts <= 40)
                    continue;
                waitingTp = false;
                break;
            } catch (Exception e) {
                // Any exception ends the wait without resetting waitingTp.
                break;
            }
        }
    }

    // Reads a little-endian 16-bit value starting at pos
    public static int byte2ToInt(byte[] b, int pos) {
        // For example, bytes {0x34, 0x12} give 0x12 << 8 | 0x34 = 0x1234 = 4660; masking with 0xFF
        // keeps negative bytes from sign-extending, and pos + 1 must lie inside b.
        int value = 0;
        int high = b[pos + 1] & 0xFF;
        int low = b[pos] & 0xFF;
        value |= high << 8;
        value |= low;
        return value;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Returns true only if every permission is granted; an empty array yields true.
     */
    private boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    String cameraId = "0";

    private void startRecordingVideo() {
        // Without a camera manager nothing starts.
        if (mCamManager == null) {
            return;
        }
        try {
            // The network side starts on its own thread while the encoder helper starts here on
            // the UI thread; exceptions from either are swallowed.
            startCameraBroad();
            if (cameraLiveUtil != null) {
                cameraLiveUtil.startCameraLive();
                cameraLiveUtil.startMedia();
            }
        } catch (Exception e) {
        }
    }

    boolean savePicture = false;
    private void stopRecordingVideo() {
        closeCameraBroad();
    }


}
