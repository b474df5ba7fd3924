/*
 * Asks the user for screen-capture permission, then starts a recording service and offers controls
 * to end the cast. onCreate prepares the window, wires the buttons and, in init, registers this
 * activity with ScreenRecorderCtrl as view, exception and (for identity 1) end-command listener
 * before launching the system capture prompt. On approval onActivityResult stores the result code
 * and Intent and calls startTouPing on a worker thread; the registered
 * CommandDetailListener.startTouPing callback launches ScreenRecorderService only once those
 * values are set. The stop and exit buttons send the end command, close the sockets and finish
 * after two seconds.
 */
package com.evdatec.screenrecoderlib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdatec.screenrecoderlib.R;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.listener.IExceptionDetailsListener;
import com.evdatec.screenrecoderlib.listener.IViewNotification;
import com.evdatec.screenrecoderlib.service.ScreenRecorderService;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.ActivityUtil;
import com.evdatec.screenrecoderlib.util.LibConstant;

import java.util.Locale;

/**
 * 申请录屏权限，并启动前台服务录屏
 */

public class ScreenRecorderActivity extends Activity implements ScreenRecorderCtrl.EndCommandDetailListener, IExceptionDetailsListener, IViewNotification {

    /**
     * Request code matched in onActivityResult to recognise the capture-permission reply.
     */
    private static final int CODE_MEDIA = 0x2;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private RelativeLayout rl_title;
    private TextView tv_text;
    private TextView tv_stop;
    private TextView tv_exit;
    private RelativeLayout rl_exiting;

    private TextView tv_voicesetting;
    private String host_address;
    private int host_port;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // false selects layout stable plus fullscreen, without the light status bar flag.
        setWindowStatusBar(this, false);
        setContentView(R.layout.activity_screen_recorder);
        findview();
        init();
        ActivityUtil.addActivity(this);
    }



    /**
     * Compares the ending of the language code, so "zh" matches; any other language returns false.
     */
    private static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }


    private void findview() {
        tv_voicesetting = (TextView) this.findViewById(R.id.tv_voicesetting);
        tv_voicesetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             Intent intent=new Intent(ScreenRecorderActivity.this,TPSettingActivity.class);
             startActivity(intent);
            }
        });
        ImageView img = (ImageView) this.findViewById(R.id.new_touping_img);
        // Non-Chinese locales swap the image for the English drawable; a missing view is skipped
        // by the null check.
        if (img != null && !isZh(ScreenRecorderActivity.this)) {
            img.setBackgroundDrawable(getResources().getDrawable(R.mipmap.new_touping_en));
        }
        tv_stop = (TextView) this.findViewById(R.id.tv_stop);
        rl_exiting = (RelativeLayout) this.findViewById(R.id.rl_exiting);
        tv_text = (TextView) this.findViewById(R.id.tv_text);
        rl_title = (RelativeLayout) this.findViewById(R.id.ll_title);
        tv_exit = (TextView) this.findViewById(R.id.tv_exit);


        // Shows the exiting overlay, stops the capture service if present and marks casting
        // stopped, then on a worker thread sends CMD_END_TOU_PING encoded by intToByte2, calls
        // detailReceiveData and closes the video and audio sockets, keeping that network work off
        // the main thread.
        tv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_exiting.setVisibility(View.VISIBLE);
                if (ScreenRecorderCtrl.getInstance().getScreenService() != null) {
                    ScreenRecorderCtrl.getInstance().getScreenService().stop();
                }
                ScreenRecorderCtrl.getInstance().setIsstarted(false);
                new Thread() {
                    public void run() {
                        ScreenRecorderCtrl mScreenRecorderCtrl = ScreenRecorderCtrl.getInstance();
                        mScreenRecorderCtrl.getSocketService().doNextWork(SocketService.intToByte2(LibConstant.CMD_END_TOU_PING));
                        mScreenRecorderCtrl.detailReceiveData();
                        mScreenRecorderCtrl.getSocketService().video_CloseSckt();
                        mScreenRecorderCtrl.getSocketService().audio_CloseSckt();
                    }
                }.start();
                // stopFinish runs on the registered notifier; when that is this activity it clears
                // its own view and exception registrations.
                if(ScreenRecorderCtrl.getInstance().getViewNotification()!=null)
                {
                    ScreenRecorderCtrl.getInstance().getViewNotification().stopFinish();
                }
                // The Handler binds to the main looper because onClick runs there; the 2000 ms
                // delay keeps the exiting overlay visible while the worker runs, but finish does
                // not wait for the worker to end.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        });

        // Runs the same steps as the exit button above.
        tv_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_exiting.setVisibility(View.VISIBLE);
                if (ScreenRecorderCtrl.getInstance().getScreenService() != null) {
                    ScreenRecorderCtrl.getInstance().getScreenService().stop();
                }
                ScreenRecorderCtrl.getInstance().setIsstarted(false);
                new Thread() {
                    public void run() {
                        ScreenRecorderCtrl mScreenRecorderCtrl = ScreenRecorderCtrl.getInstance();
                        mScreenRecorderCtrl.getSocketService().doNextWork(SocketService.intToByte2(LibConstant.CMD_END_TOU_PING));
                        mScreenRecorderCtrl.detailReceiveData();
                        mScreenRecorderCtrl.getSocketService().video_CloseSckt();
                        mScreenRecorderCtrl.getSocketService().audio_CloseSckt();
                    }
                }.start();
                if(ScreenRecorderCtrl.getInstance().getViewNotification()!=null)
                {
                    ScreenRecorderCtrl.getInstance().getViewNotification().stopFinish();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        });

    }


    private void init() {

        // Registering here lets ScreenRecorderCtrl call back into stopFinish, detailsException and
        // detailTimeoutException.
        ScreenRecorderCtrl.getInstance().setViewNotification(this);
        ScreenRecorderCtrl.getInstance().setExceptionDetailsListener(this);

        ScreenRecorderCtrl.getInstance().setCommandDetailListener(new ScreenRecorderCtrl.CommandDetailListener() {
            @Override
            public void startTouPing() {
                // The callback can fire before the user answers the prompt; until onActivityResult
                // stores an OK result and Intent it does nothing.
                if (tpIntentdata != null && resultCode == RESULT_OK) {
                    startScreenService(resultCode, tpIntentdata);
                }
            }
        });

        // Only identity 1 listens for the end command; the visibilities set in both branches are
        // then overridden by the next two lines, which hide the title and text whichever branch
        // ran.
        if (LibConstant.USER_IDENTITY == 1) {
            ScreenRecorderCtrl.getInstance().setEndCommandDetailListener(this);
            tv_text.setVisibility(View.VISIBLE);
            rl_title.setVisibility(View.VISIBLE);

        } else {
            tv_text.setVisibility(View.VISIBLE);
            rl_title.setVisibility(View.GONE);
        }
        rl_title.setVisibility(View.GONE);
        tv_text.setVisibility(View.GONE);
        // Capture permission is requested as soon as the activity is created; the answer arrives
        // in onActivityResult.
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        //需要两行代码，一个intent,一个onActivityResult()回调，处理用户选择的结果
        startActivityForResult(projectionManager.createScreenCaptureIntent(), CODE_MEDIA);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so leaving goes through the stop or exit button or one of the
        // finishing callbacks.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return  true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set only on a RESULT_OK reply to CODE_MEDIA; read by the startTouPing callback.
     */
    Intent tpIntentdata;
    int resultCode;

    private void startScreenService(int resultCode, Intent data) {
        Intent service = new Intent(this, ScreenRecorderService.class);
        service.putExtra("code", resultCode);
        service.putExtra("data", data);
        // API 26 (O) and below use startService, newer releases startForegroundService; the "code"
        // and "data" extras carry the permission result to the service.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            startService(service);//注意android版本,android8.0以上使用startForegroundService()
        } else {
            startForegroundService(service);
        }
        // Identity 0 leaves right after starting the service; identity 1 keeps this screen open
        // for the stop controls.
        if (LibConstant.USER_IDENTITY == 0) {
            finish();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled prompt leaves the fields unset, so the startTouPing callback won't start the
        // service and the activity stays on screen.
        if (resultCode == RESULT_OK && requestCode == CODE_MEDIA) {
            ScreenRecorderCtrl.getInstance().setProjectionManager(projectionManager);
            this.resultCode = resultCode;
            this.tpIntentdata = data;
            startTp();
        }

    }

    /**
     * Runs startTouPing and then detailReceiveData in order on a new thread, off the main thread.
     */
    private void startTp() {

        new Thread() {
            public void run() {
                ScreenRecorderCtrl.getInstance().startTouPing();
                ScreenRecorderCtrl.getInstance().detailReceiveData();
            }
        }.start();
    }

    private void start() {
        // Requests capture permission again when either field is null; otherwise returns without
        // action.
        if (projectionManager == null || mediaProjection == null) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            //需要两行代码，一个intent,一个onActivityResult()回调，处理用户选择的结果
            startActivityForResult(projectionManager.createScreenCaptureIntent(), CODE_MEDIA);
            return;
        }
    }

    @Override
    public void endCommand() {
        // Identity 1 stops the capture service and clears the started flag first; every identity
        // then finishes.
        if (LibConstant.USER_IDENTITY == 1) {
            if (ScreenRecorderCtrl.getInstance().getScreenService() != null) {
                ScreenRecorderCtrl.getInstance().getScreenService().stop();
            }
            ScreenRecorderCtrl.getInstance().setIsstarted(false);
        }
        finish();
    }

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

    @Override
    public void stopFinish() {
        // Clears both registrations so ScreenRecorderCtrl stops calling into this activity after
        // the cast ends.
        ScreenRecorderCtrl.getInstance().setViewNotification(null);
        ScreenRecorderCtrl.getInstance().setExceptionDetailsListener(null);

    }

    public static void setWindowStatusBar(Activity activity, boolean setDarkBar){
        // Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // transparent colour apply; the layout flags below let content extend under the status
        // bar.
        Window window = activity.getWindow();
        //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //由窗口绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //设置状态栏颜色
        window.setStatusBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = activity.getWindow().getDecorView();
            // true adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR for dark icons on a light bar; false uses
            // LAYOUT_STABLE so insets stay fixed.
            if (setDarkBar) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }
}
