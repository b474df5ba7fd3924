/*
 * Shows a remote PC screen received as an H.264 stream on a TextureView, and sends local touches
 * and keys back to the PC as mouse and keyboard commands. onCreate records the display size, then
 * initData registers this activity for connection errors and starts a background thread that
 * attaches buffer, TCP-state and command listeners to the live-play service before starting live
 * play. Received buffers are put into the shared NormalPlayQueue; once the texture surface exists,
 * an AVC MediaCodec is configured to render onto it and a DecodeThread is started with that codec.
 * On rendered frames, a stream size that differs from the view size triggers a one-time fit of the
 * picture by matrix, redone after each orientation report. Touch positions are mapped back to
 * stream pixels with the same size ratios and centring offsets.
 */
package com.evdatec.eduscreenshare2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.screenrecoderlib.NormalPlayQueue;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.Thread.DecodeThread;
import com.evdatec.screenrecoderlib.listener.IExceptionDetailsListener;
import com.evdatec.screenrecoderlib.listener.OnAcceptBuffListener;
import com.evdatec.screenrecoderlib.listener.OnAcceptTcpStateChangeListener;
import com.evdatec.screenrecoderlib.listener.OnReceiveCmdListener;
import com.evdatec.screenrecoderlib.listener.OnWindowOrientationChanged;
import com.evdatec.screenrecoderlib.util.ActivityUtil;
import com.evdatec.screenrecoderlib.util.Client;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.screenrecoderlib.util.ScreenUtils;
import com.evdatec.screenrecoderlib.util.SoftInputKeyCode;

import java.io.IOException;
import java.nio.ByteBuffer;

public class LivePlayActivity extends Activity implements OnWindowOrientationChanged, IExceptionDetailsListener, TextureView.SurfaceTextureListener {

    public static final int HANDLER_HIDE_TITLE = 16;
    public static final int HANDLER_SHOW_TITLE = 32;
    public static final int HIDE_TITLE_TIME = 5000;

    private Boolean UseSPSandPPS = true;

    private TextureView textureView;
    private MediaCodec mCodec;
    private DecodeThread mDecodeThread;

    private static int VIDEO_WIDTH = 1280;
    private static int VIDEO_HEIGHT = 720;
    /**
     * Display size in pixels, taken in onCreate and used as the view size for both fitting and
     * touch mapping; static, so it is shared by every instance.
     */
    private static int video_width;
    private static int video_height;

    /**
     * Size of the remote picture, written only by setWindowOrientation; it stays 0 until the first
     * report arrives.
     */
    private static int stream_width;
    private static int stream_height;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Time of the first tap of a possible double click; 0 means none is pending, which stops the
     * next DOWN from starting a double click.
     */
    private long curTouMs = 0;
    private float mOrginal_Size = 1.0f;
    private static float midX, midY;
    /**
     * Scale factors that updateStreamSize read from the fitting matrix; scaleImage multiplies them
     * by curScale.
     */
    private float updateSize_X = 1.0f;
    private float updateSize_Y = 1.0f;
    private boolean figuresUp = false;
    private SurfaceView surfaceview;
    private SurfaceHolder mSurfaceHolder;
    private RelativeLayout rl_title;

    /**
     * Zoom factor kept between 1 and 3 by scaleImage; onTouchEvent divides by it when mapping
     * touches to the stream.
     */
    private float curScale = 1.0f;
    private boolean isZoomIn = false;
    private Matrix matrix = new Matrix();
    private Matrix currentMatrix = new Matrix();
    private boolean hasMoved = false;
    private boolean isUpdateSize = false;
    /**
     * Set by updateStreamSize and cleared by setWindowOrientation; while true, rendered frames
     * skip re-fitting. Volatile makes a write from one thread visible to a reader on another.
     */
    private volatile boolean hasChangedSize = false;
    private PointF startPoint = new PointF();
    private float[] values = new float[9];
    private float[] moveValues = new float[9];
    private float[] updateValues = new float[9];
    private boolean isScaled = false;
    private float oldDistance_X;
    private float oldDistance_Y;
    private PointF midPoint;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_live_play);
        // The full display size is used as the view size, so the layout is assumed to fill the
        // screen.
        DisplayMetrics screen = getResources().getDisplayMetrics();
        video_width = screen.widthPixels;
        video_height = screen.heightPixels;
        // The navigation bar check only writes its height to the log and changes no sizes.
        if (checkDeviceHasNavigationBar(this)) {
            Log.e("LivePlay",""+getNavigationBarHeight(this));
        }
        LibConstant.isMainStop = false;
        Log.e("",">>>>>>:main oncreate stop "+LibConstant.isMainStop);
        // Marks live play as active in the controller; each exit path below clears it again.
        ScreenRecorderCtrl.getInstance().setLivePlay(true);
        findview();
        initData();

        ActivityUtil.addActivity(this); // 管理Activity
    }

    private void findview() {
        textureView = findViewById(R.id.textureView);
        // The listener must be attached here, before the view gets its surface, or
        // onSurfaceTextureAvailable would never arrive and no decoder would be made.
        textureView.setSurfaceTextureListener(this);

        midX = video_width / 2f;
        midY = video_height / 2f;
    }


    private void initData() {
        // 添加 socket 接收连接失败监听器
        ScreenRecorderCtrl.getInstance().setExceptionDetailsListener(this);

        // startServer runs on its own thread rather than on the UI thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                startServer();

            }
        });
        t.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }





    private void startServer() {
        Log.d("[tongp]", "startServer 001");
        //设置H264流数据监听器
        ScreenRecorderCtrl.getInstance().getLivePlayService().setOnAcceptBuffListener(new MyAcceptH264Listener());
        //设置TCP连接状态监听器
        ScreenRecorderCtrl.getInstance().getLivePlayService().setOnAcceptTcpStateChangeListener(new MyAcceptTcpStateListener());
        //设置远程控制命令监听器
        ScreenRecorderCtrl.getInstance().getLivePlayService().setOnReceiveCmdListener(new MyOnReceiveCmdListener());
        if(ScreenRecorderCtrl.getInstance().getLivePlayService() != null) {
            Log.d("[tongp]", "startServer 002");
            ScreenRecorderCtrl.getInstance().startLivePlay();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only non-DOWN actions (key up and ACTION_MULTIPLE) are forwarded, so each key press goes
        // to the PC once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == SoftInputKeyCode.KEYCODE_DEL ||
                    event.getKeyCode() == SoftInputKeyCode.KEYCODE_ENTER
                    || event.getKeyCode() == SoftInputKeyCode.KEYCODE_FORWARD_DEL ||
                    event.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
                // Delete, enter and forward delete are sent as the code that
                // SoftInputKeyCode.UnicodeReturn gives; when that is 0, or the key is space, 32
                // (the space character) is sent, packed into two bytes.
                if (SoftInputKeyCode.UnicodeReturn(event.getKeyCode()) != 0
                        && event.getKeyCode() != KeyEvent.KEYCODE_SPACE) {
                    ScreenRecorderCtrl.getInstance().getSocketService().sendKeyCmd(Client.intToByte2(SoftInputKeyCode.UnicodeReturn(event.getKeyCode())));
                } else {
                    ScreenRecorderCtrl.getInstance().getSocketService().sendKeyCmd(Client.intToByte2(32));
                }
            } else if (event.getKeyCode() == SoftInputKeyCode.KEYCODE_LEFT) {
                // The arrow keys are sent as text tokens rather than character codes.
                ScreenRecorderCtrl.getInstance().getSocketService().sendKeyCmd("{LEFT}".getBytes());
            } else if (event.getKeyCode() == SoftInputKeyCode.KEYCODE_RIGHT) {
                ScreenRecorderCtrl.getInstance().getSocketService().sendKeyCmd("{RIGHT}".getBytes());
            } else {
                if (event.getUnicodeChar() != 0) {
                    ScreenRecorderCtrl.getInstance().getSocketService().sendKeyCmd(Client.intToByte2(event.getUnicodeChar()));
                } else if (event.getCharacters() != null && !event.getCharacters().equals("0")) {
                    ScreenRecorderCtrl.getInstance().getSocketService().sendKeyCmd(event.getCharacters().getBytes());
                } else if (event.getKeyCode() > 6 && event.getKeyCode() < 17) {
                    ScreenRecorderCtrl.getInstance().getSocketService().sendKeyCmd(Client.intToByte2(event.getNumber()));
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private float curX, curY;
    private float preX, preY;
    private boolean isMoved;
    private float distance_X;
    private float distance_Y;
    private float fix_moveY;
    private float pullSize_X;
    private float pullSize_Y;
    private int scale_width, scale_height;
    private static int transform_width;
    private static int transform_height;
    private float startDis;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 触点到远端画面的缩放比例及黑边偏移
        float size_X = (float) ScreenUtils.div(stream_width, video_width * curScale, 3);
        float size_Y = (float) ScreenUtils.div(stream_height, video_height * curScale, 3);
        int space_X = 0;
        int space_Y = 0;
        // When the stream width equals the view width and the stream is shorter, the bars are
        // above and below. Example: view 1280x720, stream 1280x540 gives size_Y 0.75, so space_Y =
        // 0.25*720/2 = 90 and the factor stays 1.
        if(size_X == 1&&size_Y<1){
            space_Y = (int)((1f-size_Y)*video_height/2);
            size_X = 1;
            size_Y = 1;
            space_X = 0;

        }else if(size_X <1&& size_Y==1){
            space_X = (int)((1f-size_X)*video_width/2);
            size_X =1;
            size_Y = 1;
            space_Y = 0;
        }else if(size_X>size_Y){
            space_Y = (int)((video_height-stream_height*(1.0/size_X))/2.0);
            space_X = 0;
            size_Y = size_X;

        }else if(size_X<=size_Y){
            space_X = (int)((video_width-stream_width*(1.0/size_Y))/2.0);
            space_Y = 0;
            size_X = size_Y;

        }
        Log.e("liveplay","size:"+size_X+","+size_Y);
        Log.e("liveplay","space:"+space_X+","+space_Y);
        Log.e("liveplay","stream:"+stream_width+","+stream_height);
        Log.e("liveplay","video:"+video_width+","+video_height);
        curX = event.getX();
        curY = event.getY();
        long now = System.currentTimeMillis();
        int type = LibConstant.CMD_PC_CLICK;
        boolean canMove = true;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A DOWN within 25 px of the last recorded point, while a first-tap time is
                // pending, marks a possible double click; otherwise this DOWN starts a new pending
                // time.
                if (Math.abs(curX - preX) < 25 && Math.abs(curY - preY) < 25 && preY != -1 && preX != -1 &&  curTouMs > 0) {
                    needDoubleClick = true;
                } else {
                    needDoubleClick = false;
                    curTouMs = now;
                }
                preX = curX;
                preY = curY;
                type = LibConstant.CMD_PC_PULL_DOWN;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // With two or three fingers down or lifting, nothing is sent, so multi-finger
                // gestures do not move the remote mouse.
                if (event.getPointerCount() == 2 || event.getPointerCount() == 3) {
                    canMove = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2 || event.getPointerCount() == 3) {
                    canMove = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    type = LibConstant.CMD_PC_CLICK;
                    // A second tap lifted within 1000 ms of the pending time becomes PULL_UP and
                    // clears the pending time. Later than that, it restarts the wait instead.
                    if (needDoubleClick) {
                        if (now - curTouMs <= 1000) {
                            type = LibConstant.CMD_PC_PULL_UP;
                            curTouMs = 0;
                        } else {
                            curTouMs = now;
                        }
                        needDoubleClick = false;
                    }
                    preX = curX;
                    preY = curY;
                } else {
                    canMove = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 2 || event.getPointerCount() == 3) {
                    canMove = false;
                } else {
                    type = LibConstant.CMD_PC_MOUSE_MOVE;
                    // Moves under 5 px from the last DOWN or UP point are dropped. The reference
                    // point is not updated on MOVE, so once a drag passes 5 px every later move is
                    // sent.
                    if (Math.abs(curX - preX) < 5 && Math.abs(curY - preY) < 5 &&
                            preY != -1 && preX != -1) {
                        canMove = false;
                    }
                }
                break;
        }
        // For a double click an extra CLICK is sent first, so the PC receives CLICK followed by
        // PULL_UP at the same point.
        if (type == LibConstant.CMD_PC_PULL_UP) {
            ScreenRecorderCtrl.getInstance().getSocketService().sendMouseCmd(Client.float2byte((event.getX(0) - distance_X - space_X) * size_X), Client.float2byte((event.getY(0) - distance_Y - space_Y) * size_Y), LibConstant.CMD_PC_CLICK);
        }
        if (canMove) {
            // Pointer 0's position minus the centring offset, times the factor, gives stream
            // pixels; Client.float2byte converts each coordinate for sending.
            ScreenRecorderCtrl.getInstance().getSocketService().sendMouseCmd(Client.float2byte((event.getX(0) - distance_X - space_X) * size_X), Client.float2byte((event.getY(0) - distance_Y - space_Y) * size_Y), type);

            return super.onTouchEvent(event);
        }

        return super.onTouchEvent(event);

    }
    /**
     * Needs at least two pointers, since getX(1) and getY(1) read the second one.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Direction 1 zooms in by 0.1 and direction 2 zooms out by 0.1, within the range 1 to 3; any
     * other direction keeps curScale. The fit scale times the zoom is applied around the given
     * point, and the resulting translation is kept in oldDistance_X and oldDistance_Y.
     */
    private void scaleImage(float downScreenX, float downScreenY, final int direction){
        if(direction ==1){
            if (curScale<3){
                curScale+=0.1f;
            }else {
                curScale = 3f;
            }
        }else if(direction==2){
            if (curScale>1){
                curScale-=0.1f;
            }else {
                curScale = 1f;
            }
        }
        matrix.set(textureView.getMatrix());
        matrix.postScale(updateSize_X * curScale, updateSize_Y * curScale, downScreenX, downScreenY);
        matrix.getValues(values);
        matrix.getValues(moveValues);
        oldDistance_X = moveValues[Matrix.MTRANS_X];
        oldDistance_Y = moveValues[Matrix.MTRANS_Y];

    }



    @Override
    public void setWindowOrientation(int width, int height) {
        // The arguments are stored crossed: the reported height becomes the stream width, and the
        // width becomes the stream height.
        stream_width = height;
        stream_height = width;
        // the next frame fits the picture to the new size
        hasChangedSize = false;
    }

    @Override
    public void detailsException() {
        // Only clears the live-play flag and finishes; the stream and codec are released in
        // onDestroy.
        ScreenRecorderCtrl.getInstance().setLivePlay(false);
        finish();
    }

    @Override
    public void detailTimeoutException() {
        ScreenRecorderCtrl.getInstance().setLivePlay(false);
        finish();
    }




    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // 只创建一次 mCodec 及对应的播放线程
        if(mCodec == null) {
            try {
                mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (IOException e) {
                Log.e("","error=",e);
            }
            // The format takes its size from LibConstant rather than the surface size passed in.
            MediaFormat mediaformat = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC,
                    LibConstant.width,
                    LibConstant.height);
            if (UseSPSandPPS) {
                mediaformat.setByteBuffer("", ByteBuffer
                        .wrap
                                (new byte[]{
                                }));
                mediaformat.setByteBuffer("",
                        ByteBuffer
                                .wrap
                                        (new byte[]{
                                        }));
            }
            // Output goes straight to a Surface on this texture, so decoded frames draw on the
            // view and each one calls onSurfaceTextureUpdated.
            mCodec.configure(mediaformat,
                    new Surface(surfaceTexture),
                    null,
                    0);

            NormalPlayQueue.getInstance().stop();
            // The codec is started inside startDecodingThread before the thread begins using it.
            startDecodingThread();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The decode thread ends before its codec is stopped; a new surface starts both again.
        if (mDecodeThread != null) {
            mDecodeThread.shutdown();
            mDecodeThread = null;
        }
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                mCodec = null;
                try {
                    mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                mCodec.stop();
            }
            mCodec.release();
            mCodec = null;
        }
        // Returning false means TextureView does not release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Runs for each rendered frame. The hasChangedSize guard in updateStreamSize limits the
        // fitting to once per orientation report.
        if(video_width != stream_width || video_height != stream_height) {
            updateStreamSize();
            isUpdateSize = true;
        }else{
            isUpdateSize = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    class MyAcceptH264Listener implements OnAcceptBuffListener {
        @Override
        public void acceptBuff(byte[] buff, int offset, int len) {
            // Each received chunk goes to the shared queue, and LibConstant.timeLog records when
            // data last arrived.
            NormalPlayQueue.getInstance().putByte(buff, offset, len);
            LibConstant.timeLog = System.currentTimeMillis();
        }
    }

    class MyAcceptTcpStateListener implements OnAcceptTcpStateChangeListener {
        @Override
        public void acceptTcpConnect() {

        }

        @Override
        public void acceptTcpDisconnect() {
        }
    }


    class MyOnReceiveCmdListener implements OnReceiveCmdListener {

        @Override
        public void onReceive(int cmd) {
            // Any command value ends the session. The decode thread stops, then the server stops,
            // then the activity finishes.
            ScreenRecorderCtrl.getInstance().setLivePlay(false);
            if (mDecodeThread != null) {
                mDecodeThread.shutdown();
                mDecodeThread = null;
            }
            if(ScreenRecorderCtrl.getInstance().getLivePlayService() != null){
                ScreenRecorderCtrl.getInstance().getLivePlayService().stopServer();
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every way out (the menu's exit, a broken stream, the PC's end) stops the receiving threads
        // and the decoding, and the controller and the service let go of this screen.
        if (ScreenRecorderCtrl.getInstance().getLivePlayService() != null) {
            ScreenRecorderCtrl.getInstance().getLivePlayService().stopServer();
            ScreenRecorderCtrl.getInstance().getLivePlayService().setOnAcceptTcpStateChangeListener(null);
            ScreenRecorderCtrl.getInstance().getLivePlayService().setOnReceiveCmdListener(null);
        }
        // The surface argument is not read, so passing null reuses the same decoder teardown.
        onSurfaceTextureDestroyed(null);
        // The listener is cleared only if it still points to this activity, so a registration made
        // by a newer instance stays in place.
        if (ScreenRecorderCtrl.getInstance().getExceptionDetailsListener() == this) {
            ScreenRecorderCtrl.getInstance().setExceptionDetailsListener(null);
        }
    }

    /**
     * Needs a configured mCodec. The codec is started before the thread that uses it is created.
     */
    private void startDecodingThread() {
        mCodec.start();
        mDecodeThread = new DecodeThread(mCodec,this);
        mDecodeThread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so it never closes this screen. The session ends only through an
        // error, a PC command or destruction.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void updateStreamSize() {
        // Skips the work until setWindowOrientation clears the flag, so one matrix serves every
        // frame of the same orientation.
        if(hasChangedSize){
            return;
        }
        Log.e("LivePlay","updateStreamSize:"+hasChangedSize);
        float sx = (float)video_width / (float)stream_width;
        float sy = (float)video_height / (float)stream_height;
        Log.e("LivePlay","matrix streamsize:"+sx+","+sy);
        matrix = new Matrix();
        // With the pre operations, a point is first scaled from view size to stream size, undoing
        // the stretch of the frame to the view, and then shifted to centre it. The integer
        // division truncates odd differences.
        matrix.preTranslate((video_width-stream_width)/2,(video_height-stream_height)/2);
        matrix.preScale((float)stream_width/(float)video_width,(float)stream_height/(float)video_height);
        // The smaller ratio fits the whole picture inside the view. Example: view 1280x720, stream
        // 1080x1920 gives sx 1.185 and sy 0.375, so the scale is 0.375 and the picture is 405x720.
        // The x translation becomes 640 + (100-640)*0.375 = 437.5, which matches the touch offset.
        if(sx >= sy){
            matrix.postScale(sy,sy,video_width/2,video_height/2);
            Log.e("LivePlay","matrix sx>=sy:"+sx+","+sy);
            transform_height = (int) (stream_height * sy);
            transform_width = (int) (stream_width * sy);
        }else{
            matrix.postScale(sx,sx,video_width/2,video_height/2);
            Log.e("LivePlay","matrix else:"+sx+","+sy);
            transform_height = (int) (stream_height * sx);
            transform_width = (int) (stream_width * sx);
        }
        textureView.setTransform(matrix);
        textureView.postInvalidate();
        matrix.getValues(updateValues);
        // Visible picture size: the view size minus the symmetric borders given by the final
        // translation. In the example this is 1280 - 2*437.5 = 405.
        scale_width = (int) (video_width - Math.abs(updateValues[Matrix.MTRANS_X])*2);
        scale_height = (int) (video_height - Math.abs(updateValues[Matrix.MTRANS_Y])*2);
        updateSize_X = updateValues[Matrix.MSCALE_X];
        updateSize_Y = updateValues[Matrix.MSCALE_Y];
        pullSize_Y = updateValues[Matrix.MTRANS_Y];
        pullSize_X = updateValues[Matrix.MTRANS_X];
        fix_moveY = updateValues[Matrix.MTRANS_Y];
        // The flag is set last, so every later frame skips the fit until the next orientation
        // report.
        hasChangedSize = true;
    }


    /**
     * Reports a navigation bar when the device has neither a permanent menu key nor a hardware
     * back key.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey & !hasBackKey) {
            hasNavigationBar = true;
        }
        return hasNavigationBar;
    }

    public static int getNavigationBarHeight(Context context) {
        int height = 0;
        boolean hasNavigationBar = checkDeviceHasNavigationBar(context);
        if(hasNavigationBar){
            Resources resources = context.getResources();
            // getIdentifier returns 0 for a missing resource, so the height stays 0 when the
            // dimension is not found.
            int resourceId = resources.getIdentifier("navigation_bar_height","dimen","android");
            if(resourceId>0){
                height = resources.getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }

    /**
     * Set on DOWN and consumed on the following single-finger UP to choose between CLICK and
     * PULL_UP.
     */
    boolean needDoubleClick = false;
}
