/*
 * Shows a full-screen camera preview while the screen is cast through ScreenRecorderService, with
 * the ScreenRecorderCtrl singleton carrying the commands to and from the PC. On creation the
 * activity registers itself with that singleton as view, exception and (for identity 1)
 * end-command listener, then asks for screen-capture permission. A granted result is stored and a
 * worker thread calls startTouPing, whose callback starts the service with that stored code and
 * Intent. The camera and accelerometer follow the SurfaceView lifecycle, and a phone that stops
 * moving triggers a refocus. Closing stops the service, frees the camera and sensor, sends the end
 * command and closes the sockets on a worker thread, then finishes after a delay.
 */
package com.evdatec.eduscreenshare2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.core.app.ActivityCompat;

import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.eduscreenshare2.utils.CameraUtils;
import com.evdatec.eduscreenshare2.utils.SensorAccelerometer;
import com.evdatec.screenrecoderlib.Constant;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.listener.IExceptionDetailsListener;
import com.evdatec.screenrecoderlib.listener.IViewNotification;
import com.evdatec.screenrecoderlib.service.ScreenRecorderService;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.ActivityUtil;
import com.evdatec.screenrecoderlib.util.LibConstant;

import java.io.InputStream;
import java.net.Socket;

public class CameraRecorderActivity extends Activity  implements SurfaceHolder.Callback ,
        ScreenRecorderCtrl.EndCommandDetailListener,
        IExceptionDetailsListener,IViewNotification{
    // # 应用控制标志
    boolean waitingTp = true;

    Thread tpStartThread ;
    Thread tpEndThread ;

    private static final int CODE_MEDIA = 2;
    private static final SparseIntArray  ORIENTATIONS = new SparseIntArray ();

    private MediaProjectionManager projectionManager;
    private TextView camera_control;

    TextView orient_control;

  private SurfaceView  mTextureView;

    private CameraUtils mCamManager;
    private static SensorAccelerometer mSensorAccelerometer; // 加速仪控制
    private String host_address;
    private int host_port;
    private MediaProjection mediaProjection;

    private boolean isStart = false;
    private boolean isYUV420P = false; // 是否YUV420P模式
    private boolean isClosed = false;
    /**
     * Sized for a 4:2:0 frame: width*height luma bytes plus half that again for chroma, so a
     * 640x480 preview would need 460800 bytes.
     */
    byte[] nv21 = new byte[CameraUtils.PREVIEW_WIDTH * CameraUtils.PREVIEW_HEIGHT * 3 / 2];

    /**
     * Passed to the camera in surfaceCreated; its callback ignores every preview frame.
     */
    private CameraUtils.OnPreviewFrameResult mPreviewListener = new CameraUtils.OnPreviewFrameResult() {
        @Override
        public void onPreviewResult(byte[] bytes, Camera camera) {

        }
    } ;

    boolean savePicture = false;
    String cameraId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去除状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

       setContentView(R.layout.activity_camera_live2);

       mTextureView  =  (SurfaceView) findViewById(R.id.camera_textureview);

                // The callback makes surfaceCreated and surfaceDestroyed open and release the
                // camera, so the preview starts only once the surface exists.
                mTextureView.getHolder().addCallback(this);

        camera_control = (TextView) findViewById(R.id.camera_control);
        camera_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mCamManager = CameraUtils.getCamManagerInstance(this);
        mSensorAccelerometer = SensorAccelerometer.getSensorInstance();
		
        // Resets the close guard shared by onStop, onBackPressed and surfaceDestroyed.
        isClosed=false;
        findview();
        // init ends by launching the capture-permission screen, so the listeners are registered
        // before any command can arrive.
        init();

        ActivityUtil.addActivity(this);

    }

    private  void findview(){
    }



    private void init(){
        ScreenRecorderCtrl.getInstance().setViewNotification(this);
        ScreenRecorderCtrl.getInstance().setExceptionDetailsListener(this);
        // Starts the service only after onActivityResult has stored a granted result; while
        // tpIntentdata is still null the command is ignored.
        ScreenRecorderCtrl.getInstance().setCommandDetailListener(new ScreenRecorderCtrl.CommandDetailListener() {
            @Override
            public void startTouPing() {
                if(tpIntentdata!=null&&resultCode==RESULT_OK){
                    startScreenService(resultCode, tpIntentdata);
                }
            }
        });
        // Only identity 1 receives end commands here; for identity 0 this screen finishes as soon
        // as the service starts.
        if(LibConstant.USER_IDENTITY==1){
            ScreenRecorderCtrl.getInstance().setEndCommandDetailListener(this);
        }
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The answer returns to onActivityResult under CODE_MEDIA.
        startActivityForResult(projectionManager.createScreenCaptureIntent(),CODE_MEDIA);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hands the projection result code and Intent to the service as the extras "code" and "data".
     */
    private void startScreenService(int resultCode, Intent data) {
        Intent intent = new Intent(this, ScreenRecorderService.class);
        intent.putExtra("code", resultCode);
        intent.putExtra("data", data);
        // API 26 and lower use startService; higher levels need startForegroundService.
        if(Build.VERSION.SDK_INT<=26){
            startService(intent);
        }else{
            startForegroundService(intent);
        }
        // Because isFinishing is then true, onStop skips closeCameraBroad for identity 0, so the
        // cast keeps running without this screen.
        if(LibConstant.USER_IDENTITY==0){
            finish();
        }

    }

   int  resultCode;
    Intent tpIntentdata;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused capture or any other request code is ignored, leaving the preview open with
        // nothing cast.
        if (resultCode == RESULT_OK && requestCode == CODE_MEDIA) {

            ScreenRecorderCtrl.getInstance().setProjectionManager(projectionManager);
            this.resultCode=resultCode;
            this.tpIntentdata=data;
            startTp();
        }
    }



    /**
     * The socket exchange runs off the main thread; startTouPing is called first, then
     * detailReceiveData reads the reply.
     */
    private void startTp(){
        new Thread(){
            @Override
            public void run() {
                ScreenRecorderCtrl.getInstance().startTouPing();
                ScreenRecorderCtrl.getInstance().detailReceiveData();
            }
        }.start();

    }

    private void start() {
        if (projectionManager == null || mediaProjection == null) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(),CODE_MEDIA);
        }
    }

    @Override
    public void endCommand() {

        // Identity 1 stops the running service and clears the started flag before the screen
        // closes.
        if(LibConstant.USER_IDENTITY==1){
            if(ScreenRecorderCtrl.getInstance().getScreenService()!=null){
                ScreenRecorderCtrl.getInstance().getScreenService().stop();
            }
            ScreenRecorderCtrl.getInstance().setIsstarted(false);

        }

        // endCommand comes on the thread that read the PC's command: finish on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();//结束这个界面,延迟100ms
            }
        }, 100);
    }

    /**
     * Any exception or timeout reported by ScreenRecorderCtrl simply closes this screen.
     */
    @Override
    public void detailsException() {
        finish();
    }

    @Override
    public void detailTimeoutException() {
        finish();
    }

    @Override
    public void startFinish() {

    }

    /**
     * Unregisters the view and exception listeners so later callbacks no longer reach this
     * finishing activity.
     */
    @Override
    public void stopFinish() {
        ScreenRecorderCtrl.getInstance().setViewNotification(null);
        ScreenRecorderCtrl.getInstance().setExceptionDetailsListener(null);
    }

    private void getYUVType() {
        // Below API 26 the planar YUV420P layout is selected; from 26 on it is not.
        if (Build.VERSION.SDK_INT < 26) {
            isYUV420P = true;
        } else {
            isYUV420P = false;
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder and frame listener must be set before createCamera, and the camera must exist
        // before startPreview.
        mCamManager.setSurfaceHolder(holder);
        mCamManager.setOnPreviewResult(mPreviewListener);
        mCamManager.createCamera();
        mCamManager.startPreview();
        startSensorAccelerometer(); // 启动重力感应

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
		// When closeCameraBroad already released the camera and sensor, nothing is released twice.
		if(!isClosed) {
            mCamManager.stopPreview();
            mCamManager.destroyCamera();
            stopSensorAccelerometer(); // 停止重力感应
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("CameraRecord", ">>>>>paused");
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("CameraRecord", ">>>>>stoped");
        // onStop and onBackPressed share isClosed, so whichever runs first performs the close and
        // the other does nothing. Identity 0 finishes this screen itself once the service has
        // started, and that cast goes on.
        if(!isClosed && !(LibConstant.USER_IDENTITY==0 && isFinishing())) {
            isClosed = true;
            closeCameraBroad();
            Log.e("CameraRecord", ">>>>>stoped closeCameraBroad");
        }
        // Stamped on every stop, whether or not the cast was closed.
        LibConstant.lastCameraShare = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish at once; closeCameraBroad finishes after
        // 1.5 s.
        if(!isClosed) {
            isClosed = true;
            closeCameraBroad();
            Log.e("CameraRecord", ">>>>>onBackPressed closeCameraBroad");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the camera helper adjust its orientation after a rotation, since the activity
        // handles the change itself.
        if (mCamManager != null) mCamManager.setOrientation();

    }

    // 初始化加速仪
    private void startSensorAccelerometer() {
        if (null == mSensorAccelerometer) return;
        mSensorAccelerometer.startSensorAccelerometer(this, new SensorAccelerometer.OnSensorChangedResult() {
            @Override
            public void onMoving(int x, int y, int z) {
            }

            @Override
            public void onStopped() {
                // Refocuses each time the sensor reports the phone has stopped moving; the focus
                // result is ignored.
                mCamManager.cameraFocus(new CameraUtils.OnCameraFocusResult() {
                    @Override
                    public void onFocusResult(boolean isFocus) {
                    }
                });
            }
        });
    }

    // 停止加速仪
    private void stopSensorAccelerometer() {
        if (null == mSensorAccelerometer) return;
        mSensorAccelerometer.stopSensorAccelerometer();
    }

    /**
     * Tears down the cast in order: stop the service, release camera and sensor, tell the PC the
     * cast ended, then close this screen.
     */
    private void closeCameraBroad(){
        if(ScreenRecorderCtrl.getInstance().getScreenService()!=null){
            ScreenRecorderCtrl.getInstance().getScreenService().stop();
        }
        ScreenRecorderCtrl.getInstance().setIsstarted(false);

        if (null != mCamManager) {
            mCamManager.stopPreview();
            mCamManager.destroyCamera();
        }
        stopSensorAccelerometer();

        Toast.makeText(this, getResources().getString(R.string.closecamera), Toast.LENGTH_LONG).show();
        // Sends CMD_END_TOU_PING, waits for the reply and closes the video and audio sockets, all
        // off the main thread.
        new Thread(){
            @Override
            public void run() {

                ScreenRecorderCtrl.getInstance().getSocketService().doNextWork(SocketService.intToByte2(LibConstant.CMD_END_TOU_PING));
                ScreenRecorderCtrl.getInstance().detailReceiveData();

                ScreenRecorderCtrl.getInstance().getSocketService().video_CloseSckt();
                ScreenRecorderCtrl.getInstance().getSocketService().audio_CloseSckt();
            }
        }.start();
        // While this activity is still registered this calls its own stopFinish, which unregisters
        // its listeners.
        if (ScreenRecorderCtrl.getInstance().getViewNotification()!=null) {
            ScreenRecorderCtrl.getInstance().getViewNotification().stopFinish();
        }
        // The no-argument Handler uses the calling thread's looper; both callers run on the main
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 1.5 s delay shows the toast before the screen closes.
                finish();//结束这个界面，延迟
            }
        }, 1500);
    }

    static String TAG="CameraLiveActivity";
    static int waitCounts;
    /**
     * Polls the control socket until a start or end command arrives, a bad header appears, or the
     * wait limit is reached; it returns quietly when there is no socket service or control socket.
     */
    public void readData(){
        SocketService socketService = ScreenRecorderCtrl.getInstance().getSocketService();
        if(socketService == null) {
            return;
        }
        Socket socketCtrl = socketService.getSocketCtrl();
        if(socketCtrl == null) {
            Log.i("[SocketService]", "[readData] socketCtrl == null, do nothing.");
            return;
        }
        byte[] inputBuf = new byte[Constant.PRO_LENGTH];
        waitCounts=0;
        // Each pass reads up to PRO_LENGTH bytes; an empty read counts as one wait. An exception
        // skips that pass's sleep and count.
        while (waitingTp) {
            try {
                InputStream inputStream = socketCtrl.getInputStream();
                if (inputStream==null)  continue;

                int len = inputStream.read(inputBuf);
                if (len<=0){
                    ;
                }else {
                    // 协议头
                    int head = byte2ToInt(inputBuf, 0);
                    // The first two bytes of each read must equal PRO_HEAD in the byte2ToInt order;
                    // any other value ends the loop at once.
                    if (head != Constant.PRO_HEAD) {
                        Log.e("[SocketService]", "[readData] head doesn't equal Pro_Head");
                        break;
                    }

                    // The command code sits in bytes 2 and 3, after the two-byte header.
                    int cmd = byte2ToInt(inputBuf, 2);
                    Log.e("[SocketService]", "[readData] cmd = " + cmd);
                    if (cmd == LibConstant.CMD_START_TOU_PING) {
                        waitingTp=false;
                        return;
                    } else if (cmd == LibConstant.CMD_END_TOU_PING) {
                        waitingTp=false;
                        return;
                    }
                }
                SystemClock.sleep(400);
                ++waitCounts;
                // Stops after the 41st wait of 400 ms, about 16.4 s of waiting without a command.
                if (waitCounts>40){
                    waitingTp=false;
                }

            } catch (Exception e) {
            }
        }
    }


    /**
     * Reads two bytes little-endian, low byte first: bytes 0x34, 0x12 give 0x1234 = 4660. The mask
     * keeps negative bytes from sign-extending.
     */
    public static int byte2ToInt(byte[] src, int seek){
        return (src[seek+1] & 0xff) << 8 | (src[seek] & 0xff);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false at the first permission not granted; an empty array returns true.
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

    /**
     * Stopping the recording is the same full teardown as closing the cast.
     */
    private void stopRecordingVideo() {
        closeCameraBroad();
    }

}
