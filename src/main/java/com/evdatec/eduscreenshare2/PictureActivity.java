/*
 * Shows a captured picture and, in upload mode 1, listens on the screen recorder's control socket
 * so that the screen can be closed remotely. onCreate stores the screen size, binds views and
 * shows the image file named by the "picture" extra in setView, then reads the upload mode in
 * getIntentValue. In mode 1 it starts readThread on readData, which polls the socket until
 * canStart turns false. onDestroy in mode 1 asks the socket service to close image sending and
 * clears canStart 50 ms later. The two buttons either close the screen or return to
 * PhotographActivity with the same upload settings.
 */
package com.evdatec.eduscreenshare2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.eduscreenshare2.widget.DrawImageView;
import com.evdatec.screenrecoderlib.Constant;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.ActivityUtil;
import com.evdatec.screenrecoderlib.util.LibConstant;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;

public class PictureActivity extends AppCompatActivity implements View.OnClickListener {

    TextView photo_uploadagain_tv;
    TextView uploaded_state_tv;

    LinearLayout photo_back_ll;
    String picturePath;

    DrawImageView imageView;


    private float preX;
    private float preY;

    private float curScale = 1f;
    private long curTouMs = 0;
    private float distance_X = 0;
    private float distance_Y = 0;

    boolean needDoubleClick = false;
    int type = 0;

    /**
     * Static, so all instances share these; onCreate sets them from the display metrics, and the
     * stream size starts as a copy of the screen size.
     */
    private static int video_width;
    private static int video_height;

    private static int stream_width;
    private static int stream_height;

    /**
     * Written by the main-thread handler in onDestroy and read by the loop in readData on
     * readThread; volatile lets that loop see the change.
     */
    volatile boolean canStart = true;

    Thread readThread = null;

    /**
     * Stays 1 when the intent has no "uploadtype" extra; 1 enables the socket reader and the
     * end-record label, any other value shows the back label.
     */
    int upload_type = 1;
    TextView left_tv;
    String uploadUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        DisplayMetrics metric = getResources().getDisplayMetrics();
        video_width = metric.widthPixels;     // 屏幕宽度（像素）
        video_height = metric.heightPixels;   // 屏幕高度（像素）
        stream_width = video_width;
        stream_height = video_height;

        setContentView(R.layout.activity_picture);

        setView();

        getIntentValue();

        // Runs after getIntentValue because upload_type is only final once the extras have been
        // read.
        if (upload_type == 1) {
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readData();
                }
            });
            readThread.start();
        }

        ActivityUtil.addActivity(this);
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        // uploadurl is only read when uploadtype is present, so without it uploadUrl stays as
        // initialised.
        if (intent != null && intent.hasExtra("uploadtype")) {
            upload_type = intent.getIntExtra("uploadtype", 1);
            uploadUrl = intent.getStringExtra("uploadurl");
        }


        // Uses left_tv and photo_uploadagain_tv, so setView must have run first; setView binds
        // left_tv only as its last step.
        if (upload_type == 1) {
            left_tv.setText(getResources().getString(R.string.end_record));
            photo_uploadagain_tv.setVisibility(View.VISIBLE);
        } else {
            left_tv.setText(getResources().getString(R.string.back));
            photo_uploadagain_tv.setVisibility(View.INVISIBLE);
        }
    }

    private void setView() {
        photo_uploadagain_tv = findViewById(R.id.photo_uploadagain_tv);
        uploaded_state_tv = findViewById(R.id.uploaded_state_tv);
        photo_back_ll = findViewById(R.id.photo_back_ll);
        imageView = findViewById(com.zhy.autolayout.R.id.image);


        photo_uploadagain_tv.setOnClickListener(this);
        photo_back_ll.setOnClickListener(this);


        Intent intent = getIntent();
        if (intent != null) {
            picturePath = intent.getStringExtra("picture");
            type = intent.getIntExtra("type", 0);
        }


        // Type 0 shows the photo-upload text and any other value shows the video text.
        if (type == 0) {
            uploaded_state_tv.setText(getResources().getString(R.string.uploadok));
        } else {
            uploaded_state_tv.setText(getResources().getString(R.string.uploadok_video));
        }
        // Runs before left_tv is bound, which is fine because only getIntentValue uses left_tv.
        setImageView(picturePath);

        left_tv = findViewById(R.id.left_tv);
    }

    private void setImageView(String picturePath) {

        // A null or empty path leaves the image view without a bitmap, and so does a missing file
        // or a directory.
        if (TextUtils.isEmpty(picturePath))
            return;

        File file = new File(picturePath);
        if (file.exists() && !file.isDirectory()) {
            Bitmap imageBitmap = BitmapFactory.decodeFile(picturePath);
            // The view gets a mutable ARGB_8888 copy rather than the bitmap returned by
            // decodeFile.
            imageBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
            imageView.setImageBitmap(imageBitmap);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_back_ll:
                finish();
                break;
            case R.id.photo_uploadagain_tv:

                // Passes the current upload type and URL on so that the next capture keeps the
                // same mode; finish then removes this screen from the back stack.
                Intent intent = new Intent(PictureActivity.this, PhotographActivity.class);
                intent.putExtra("uploadtype", upload_type);
                intent.putExtra("uploadurl", uploadUrl);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {

        if (upload_type == 1) {
            ScreenRecorderCtrl.getInstance().getSocketService().closeSendImage();

            // After 50 ms, canStart goes false and readData leaves its loop at its next check,
            // which is at most one 400 ms sleep later. Clearing readThread only drops the
            // reference and does not interrupt the thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    canStart = false;
                    if (readThread != null) {
                        readThread = null;
                    }
                }
            }, 50);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs on readThread and returns at once without a socket service or control socket. Each pass
     * reads up to 1024 bytes: a header at offset 0 and a command at offset 2, both 2-byte
     * little-endian. A wrong header ends the loop. Exceptions are ignored and the loop goes on at
     * the same pace.
     */
    public void readData() {
        SocketService socketService = ScreenRecorderCtrl.getInstance().getSocketService();
        if (socketService == null)
            return;

        Socket socketCtrl = socketService.getSocketCtrl();
        if (socketCtrl == null) {
            Log.i("[SocketService]", "[readData] socketCtrl == null, do nothing.");
            return;
        }

        byte[] data = new byte[Constant.PRO_LENGTH];
        int head;
        int cmd;
        while (canStart) {
            try {

                InputStream is = socketCtrl.getInputStream();
                if (is == null) continue;
                int len = is.available() > 0 ? is.read(data) : 0;
                // Only what is there is read, so each pass sees canStart; with nothing there the
                // pass only sleeps.
                if (len > 0) {
                    // Reads the first two bytes as a little-endian header; for example, bytes 0x34
                    // 0x12 give 0x1234.
                    head = byte2ToInt(data, 0);
                    // 协议头 (Pro_Head)
                    if (head != Constant.PRO_HEAD) {
                        Log.e("[SocketService]", "[readData] head doesn't equal Pro_Head");
                        break;
                    }
                    cmd = byte2ToInt(data, 2);
                    Log.e("[SocketService]", "[readData] cmd = " + cmd);

                    if (cmd == LibConstant.CMD_IMAGE_EXIT) {
                        // The loop keeps running after finish until onDestroy clears canStart.
                        finish();
                    }
                }
                SystemClock.sleep(400);
            } catch (Exception e) {
                SystemClock.sleep(400);
            }
        }
    }

    /**
     * Combines values[offset] as the low byte with values[offset+1] as the high byte, and the
     * caller must leave offset+1 inside the array. Masking with 0xFF stops sign extension, so
     * bytes 0xFF 0x00 give 255 rather than -1; the result is always 0 to 65535.
     */
    public static int byte2ToInt(byte[] values, int offset) {
        return (values[offset] & 0xFF) | ((values[offset + 1] & 0xFF) << 8);
    }


}
