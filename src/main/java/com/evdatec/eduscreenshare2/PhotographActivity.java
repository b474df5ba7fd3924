/*
 * Lets the user take a photo with the camera view or pick images from the gallery, copies each one
 * into a ScreenSharePic folder on external storage, and shows them in a pager where a page can be
 * cropped before it is sent. The intent extra uploadtype picks the target: 1, the default, streams
 * every listed image over the socket of the screen-recorder service, each as a small binary header
 * followed by the file bytes; any other value uploads only the first image as a multipart request
 * to uploadurl. Sending runs on a background thread that posts percentages to handler, where -1
 * hides the progress overlay. Capture, gallery, crop and send all share the list
 * selectPicFilePaths, the index selectPosition and the file cameraSavePath. A successful send
 * opens PictureActivity and finishes this screen.
 */
package com.evdatec.eduscreenshare2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.evdatec.cameralib.JCameraView;
import com.evdatec.cameralib.listener.ErrorListener;
import com.evdatec.cameralib.listener.JCameraListener;
import com.evdatec.eduscreenshare2.photoutils.BitmapUtils;
import com.evdatec.eduscreenshare2.photoutils.GlideEngine;
import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.eduscreenshare2.utils.OKHttpUtils;
import com.evdatec.eduscreenshare2.widget.ImagePager;
import com.evdatec.screenrecoderlib.Constant;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.ActivityUtil;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.example.rotatepicture.CropPhotoActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.style.PictureParameterStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * 拍照或选择图片，然后直接投送或上传到平台
 */
public class PhotographActivity extends AppCompatActivity implements View.OnClickListener {

    JCameraView jCameraView;
    /**
     * cameraSavePath is reused: first as the capture target, then as the last gallery copy, then
     * as the crop target of the selected page, and the result screen gets whatever it names when a
     * send ends.
     */
    File cameraSavePath, videoSavePath;
    LinearLayout photo_upload_ll, photo_back_ll;
    ImageView photo_iv;
    TextView photo_edit_tv, photo_upload_tv, photo_choose_tv, photo_rephoto_tv, tv_pageIndex;
    DisplayMetrics metrics;
    int file_type = 0;// 文件类型：1--视频，0--图片
    /**
     * Set once an image is captured or picked; from then on the camera view's left button returns
     * to the preview instead of closing the screen.
     */
    private boolean hasPicture = false;//是否有了拍照的照片

    int upload_type = 1;// 上传类型：1--直接投送，2--平台上传
    String uploadUrl = "";//如果是平台上传的话，就会带着要上传的url
    private Uri destinationUri;
    private Uri sourceUri;
    ViewPager imgPager;
    ImagePager imagePagerAdpter;

    private LinearLayout upload_loading_ll;//图片上传或者视频上传的时候，弹出的一个进度对话框

    private DonutProgress donut_progress;//图片上传或者视频上传的时候，弹出的一个进度圈

    /**
     * Replaced on each send, and the previous thread is interrupted first.
     */
    private Thread uploadThread;

    /**
     * Both counters are written by the send thread and read by handler on the main thread to draw
     * direct-mode progress.
     */
    private long totalBytes = 0;//文件总大小
    private long uploadedBytes = 0;//已经上传的字节数
    /**
     * Index of the pager page that crop and setImageView act on; -1 means none, which makes
     * setImageView append instead of replace.
     */
    int selectPosition = -1;
    /**
     * Replaced by a new list on each capture or gallery pick rather than cleared, so the adapter
     * must be handed the new list through notifyFiles.
     */
    ArrayList<File> selectPicFilePaths = new ArrayList<>();//选择或拍摄的图片
    boolean isToGallery = false;

    /**
     * Built on the main thread when the activity is created, so messages posted from the send
     * thread run on the main thread; arg1 carries a percentage, or -1 to hide the overlay.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int percent = msg.arg1;
            if (percent == -1) {
                upload_loading_ll.setVisibility(View.GONE);
                return;
            }
            if (donut_progress != null) {
                // The first progress message is what makes the overlay visible.
                if (upload_loading_ll.getVisibility() != View.VISIBLE) {
                    upload_loading_ll.setVisibility(View.VISIBLE);
                }
                // In direct mode arg1 is ignored and the percentage is recomputed from the shared
                // byte counters; e.g. uploadedBytes 4096 of totalBytes 3000 gives 136.5, capped to
                // 100, and a zero totalBytes shows 100.
                if (upload_type == 1) {
                    donut_progress.setProgress((int) ((totalBytes > 0) ? (uploadedBytes * 1.0f / totalBytes * 100) > 100 ? 100 :
                            (uploadedBytes * 1.0f / totalBytes * 100) : 100));
                } else {
                    donut_progress.setProgress(percent);
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metrics = new DisplayMetrics();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setContentView(R.layout.activity_photograph);
        // Order matters: setView must find jCameraView, and setCameraPath must create
        // cameraSavePath, before onActivityCreated hands that file's folder to the camera view.
        setCameraPath();
        setView();
        onActivityCreated(savedInstanceState);
        ActivityUtil.addActivity(this);
        // Read last, so upload_type keeps its default of 1 until here.
        getIntentValue();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_back_ll:
                // In direct mode, leaving also ends the image session on the socket service.
                if (upload_type == 1) {
                    ScreenRecorderCtrl.getInstance().getSocketService().closeSendImage();
                }
                finish();
                break;
            case R.id.photo_edit_tv:
                toRotatePhotoActivity();
                break;
            case R.id.photo_upload_tv:
                uploadImage();
                break;
            case R.id.photo_choose_tv:
                toGallery();
                break;
            case R.id.photo_rephoto_tv:
                // Shows the camera again over the preview; the listed images stay until the next
                // capture replaces the list.
                jCameraView.setVisibility(View.VISIBLE);
                jCameraView.onResume();
                photo_upload_ll.setVisibility(View.GONE);
                break;
        }
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra, upload_type stays 1 and uploadUrl stays empty.
            if (intent.hasExtra("uploadtype")) {
                upload_type = intent.getIntExtra("uploadtype", 1);
                uploadUrl = intent.getStringExtra("uploadurl");
            }
            //不是直接投送的时候才需要初始化网络请求
            if (upload_type != 1) {
                if (TextUtils.isEmpty(uploadUrl)) return;
                if (!uploadUrl.contains("http://") && !uploadUrl.contains("https://")) {
                    return;
                }
                boolean isHttps = uploadUrl.contains("https://");
                OkHttpClient client = OKHttpUtils.getClient(isHttps);
                AndroidNetworking.initialize(getApplicationContext(), client);
            }
        }
    }

    /**
     * Opens the picker; the chosen items come back in onActivityResult under
     * PictureConfig.CHOOSE_REQUEST.
     */
    private void toGallery() {
        isToGallery = true;
        PictureParameterStyle mPictureParameterStyle = getStyle();
        // Direct mode allows up to nine images and platform mode allows one, matching
        // sendPlatform, which sends only the first list entry.
        if (upload_type == 1) {
            //直接投屏的时候，可以选择多张图片
            PictureSelector.create(PhotographActivity.this)
                    .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、照片.ofImage()、视频.ofVideo()、音频.ofAudio()
                    .selectionMode(PictureConfig.MULTIPLE)
                    .isCamera(false)//是否显示照相机功能
                    .maxSelectNum(9)//图片多选的最大数量
                    .setPictureStyle(mPictureParameterStyle)//图片选择的样式
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)//图片展示的方式
                    .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }else {
            //上传平台的时候，只能选择一张图片
            PictureSelector.create(PhotographActivity.this)
                    .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、照片.ofImage()、视频.ofVideo()、音频.ofAudio()
                    .selectionMode(PictureConfig.SINGLE)
                    .isCamera(false)//是否显示照相机功能
                    .setPictureStyle(mPictureParameterStyle)//图片选择的样式
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)//图片展示的方式
                    .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }
    }

    /**
     * Builds the picker's look: dark title, status and navigation bars, a black list background
     * and numbered check marks. It has no effect on what can be picked.
     */
    private PictureParameterStyle getStyle() {
        PictureParameterStyle mPictureParameterStyle = new PictureParameterStyle();
        mPictureParameterStyle.isChangeStatusBarFontColor = false; //是否开启白色状态栏字体颜色
        mPictureParameterStyle.isOpenCompletedNumStyle = false;//是否开启类似QQ相册带数字选择风格
        mPictureParameterStyle.isOpenCheckNumStyle = true; //是否开启数字对勾样式
        mPictureParameterStyle.pictureStatusBarColor = Color.parseColor("#393a3e");//状态栏背景色
        mPictureParameterStyle.pictureTitleBarBackgroundColor = Color.parseColor("#393a3e");//标题栏背景色
        mPictureParameterStyle.pictureContainerBackgroundColor = Color.parseColor("#000000");//图片列表背景色
        mPictureParameterStyle.pictureTitleUpResId = R.drawable.picture_icon_arrow_up;//选择器title箭头向上图标
        mPictureParameterStyle.pictureTitleDownResId = R.drawable.picture_icon_arrow_down;//选择器title箭头向下图标
        mPictureParameterStyle.pictureFolderCheckedDotStyle = R.drawable.picture_orange_oval;//相册文件夹列表选中图标样式
        mPictureParameterStyle.pictureLeftBackIcon = R.drawable.picture_icon_close;//标题栏返回箭头图标样式
        mPictureParameterStyle.pictureTitleTextColor = ContextCompat.getColor(this, R.color.picture_color_white);//标题栏标题字体色值
        mPictureParameterStyle.pictureCancelTextColor = ContextCompat.getColor(this, R.color.picture_color_53575e);//取消按钮字体色值
        mPictureParameterStyle.pictureRightDefaultTextColor = ContextCompat.getColor(this, R.color.picture_color_53575e);//完成按钮默认状态字体色值
        mPictureParameterStyle.pictureRightSelectedTextColor = ContextCompat.getColor(this, R.color.picture_color_white);//完成按钮选择过之后字体色值
        mPictureParameterStyle.pictureUnCompleteBackgroundStyle = R.drawable.picture_send_button_default_bg;//完成按钮默认时候的背景
        mPictureParameterStyle.pictureCompleteBackgroundStyle = R.drawable.picture_send_button_bg;//完成按钮选择过之后背景
        mPictureParameterStyle.pictureCheckedStyle = R.drawable.picture_wechat_num_selector;//图片列表选中样式
        mPictureParameterStyle.pictureWeChatTitleBackgroundStyle = R.drawable.picture_album_bg;//微信风格相册标题背景样式
        mPictureParameterStyle.pictureWeChatChooseStyle = R.drawable.picture_wechat_select_cb;//微信风格相册已完成样式
        mPictureParameterStyle.pictureWeChatLeftBackStyle = R.drawable.picture_icon_back;//微信风格相册标题返回样式
        mPictureParameterStyle.pictureBottomBgColor = ContextCompat.getColor(this, R.color.picture_color_grey);//图片列表底部背景色
        mPictureParameterStyle.pictureCheckNumBgStyle = R.drawable.picture_num_oval;//勾选样式
        mPictureParameterStyle.pictureUnPreviewTextColor = ContextCompat.getColor(this, R.color.picture_color_9b);//预览按钮未选择字体色值
        mPictureParameterStyle.pictureUnCompleteTextColor = ContextCompat.getColor(this, R.color.picture_color_53575e);//请选择按钮未选择字体色值
        mPictureParameterStyle.picturePreviewBottomBgColor = ContextCompat.getColor(this, R.color.picture_color_half_grey);//预览底部背景色
        mPictureParameterStyle.pictureExternalPreviewDeleteStyle = R.drawable.picture_icon_delete;//外部预览界面删除按钮样式
        mPictureParameterStyle.pictureOriginalControlStyle = R.drawable.picture_original_wechat_checkbox;//原图按钮勾选样式
        mPictureParameterStyle.pictureOriginalFontColor = Color.parseColor("#ffffff");//原图文字颜色
        mPictureParameterStyle.pictureExternalPreviewGonePreviewDelete = true;
        mPictureParameterStyle.pictureNavBarColor = Color.parseColor("#393a3e");
        mPictureParameterStyle.pictureCompleteTextColor = Color.parseColor("#2FA6FF");
        mPictureParameterStyle.picturePreviewTextColor = Color.parseColor("#2FA6FF");
        return mPictureParameterStyle;
    }

    @Override
    public void onBackPressed() {
        //如果在上传文件 ，就直接进行相关的处理
        if (uploading) {
            // Back cancels a running send and stays on this screen; a second back press then
            // leaves.
            upload_loading_ll.setVisibility(View.GONE);
            uploading = false;
            if(uploadThread != null){
                uploadThread.interrupt();
                uploadThread = null;
            }
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Binds the views and click listeners, hides the overlay, and attaches the pager adapter to
     * the current list.
     */
    private void setView() {
        jCameraView = (JCameraView) findViewById(R.id.jcameraview);
        tv_pageIndex = (TextView) findViewById(R.id.tv_pageIndex);
        imgPager = (ViewPager) findViewById(R.id.img_pager);
        photo_upload_ll = (LinearLayout) findViewById(R.id.photo_upload_ll);
        photo_back_ll = (LinearLayout) findViewById(R.id.photo_back_ll);
        photo_iv = (ImageView) findViewById(R.id.photo_iv);
        photo_iv.setVisibility(View.GONE);
        photo_edit_tv = (TextView) findViewById(R.id.photo_edit_tv);
        photo_upload_tv = (TextView) findViewById(R.id.photo_upload_tv);
        photo_choose_tv = (TextView) findViewById(R.id.photo_choose_tv);
        photo_rephoto_tv = (TextView) findViewById(R.id.photo_rephoto_tv);
        upload_loading_ll = (LinearLayout) findViewById(R.id.upload_loading_ll);
        //初始化进度对话框
        donut_progress = (DonutProgress) findViewById(R.id.donut_progress);
        donut_progress.setProgress(0);
        donut_progress.setMax(100);
        upload_loading_ll.setVisibility(View.GONE);
        photo_choose_tv.setOnClickListener(this);
        photo_back_ll.setOnClickListener(this);
        photo_upload_tv.setOnClickListener(this);
        photo_edit_tv.setOnClickListener(this);
        photo_rephoto_tv.setOnClickListener(this);
        // The adapter receives the list object of this moment; later lists reach it through
        // notifyFiles.
        imagePagerAdpter = new ImagePager(selectPicFilePaths, this);
        imgPager.setAdapter(imagePagerAdpter);
        imgPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tracks the shown page so crop and setImageView act on it; the counter reads e.g.
                // 2/5 for the second of five pages.
                selectPosition = position;
                tv_pageIndex.setText((position + 1) + "/" + selectPicFilePaths.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void toRotatePhotoActivity() {
        // Runs only when a page is selected; e.g. selectPosition 2 needs at least three entries.
        if (selectPicFilePaths != null && selectPosition >= 0 && selectPicFilePaths.size() > selectPosition) {
            // cameraSavePath now names the selected file, which the crop screen writes through
            // cachePath and which request 0x34 later copies back into the same page.
            cameraSavePath = selectPicFilePaths.get(selectPosition);
            Intent intent = new Intent(PhotographActivity.this, CropPhotoActivity.class);
            intent.putExtra("src", sourceUri);
            intent.putExtra("saved", true);
            intent.putExtra("cachePath", cameraSavePath.getAbsolutePath());// 缓存路径
            startActivityForResult(intent, 0x34);
        }
    }


    /**
     * Creates the folder and an empty jpg named by the current milliseconds; captureSuccess writes
     * only when this file exists, so it is made up front.
     */
    private void setCameraPath() {
        File file = new File(Environment.getExternalStorageDirectory().getPath() +
                "/Evdatec/ScreenSharePic/");
        if (!file.exists()) {
            file.mkdirs();
        }
        cameraSavePath = new File(Environment.getExternalStorageDirectory().getPath() +
                "/Evdatec/ScreenSharePic/" + System.currentTimeMillis() + ".jpg");
        if (!cameraSavePath.exists()) {
            try {
                cameraSavePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Configures the camera view and its buttons; it needs jCameraView from setView and
     * cameraSavePath from setCameraPath.
     */
    protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Recordings go to the same folder as pictures.
        jCameraView.setSaveVideoPath(cameraSavePath.getParentFile().getPath());
        jCameraView.setFeatures(257);
        jCameraView.setMediaQuality(1600000);
        jCameraView.setErrorListener(new ErrorListener() {
            @Override
            public void onError() {
                //错误监听
                Log.i("CJT", "camera error");
            }

            @Override
            public void AudioPermissionError() {
                Toast.makeText(PhotographActivity.this, "没有录音权限", Toast.LENGTH_SHORT).show();
            }
        });
        //JCameraView监听
        jCameraView.setJCameraListener(new JCameraListener() {
            @Override
            public void captureSuccess(Bitmap bitmap) {
                Log.e("photograph", ">>>>captureSuccess");
                // If the target file is missing, the capture is dropped and the camera view stays
                // up.
                if (!cameraSavePath.exists()) {
                    return;
                }
                hasPicture = true;
                jCameraView.setVisibility(View.GONE);
                photo_upload_ll.setVisibility(View.VISIBLE);
                OutputStream fout = null;
                try {
                    // Writes the bitmap as JPEG at quality 100, replacing the file's contents;
                    // failures are swallowed and the steps below still run.
                    fout = new FileOutputStream(cameraSavePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                    fout.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {

                }
                // A capture replaces any picked images: with selectPosition -1 and an empty list,
                // setImageView appends one copy and selects it, which gives a single page.
                selectPosition = -1;
                tv_pageIndex.setText("1/1");
                selectPicFilePaths = new ArrayList<File>();
                setImageView(cameraSavePath);
            }

            @Override
            public void recordSuccess(String url, Bitmap firstFrame) {
                Log.e("photograph", ">>>>recordSuccess");
            }
        });
        jCameraView.setLeftClickListener(() -> {
            if (hasPicture) {//如果有照片之后，就会出现重拍和预览编辑的界面，返回的时候，返回到预览编辑的界面
                jCameraView.setVisibility(View.GONE);
                photo_upload_ll.setVisibility(View.VISIBLE);
            } else {
                // With nothing captured, left closes the screen, ending the socket session first
                // in direct mode.
                if (upload_type == 1) {
                    ScreenRecorderCtrl.getInstance().getSocketService().closeSendImage();
                }
                finish();
            }
        });
        // The right button opens the gallery, the same as photo_choose_tv.
        jCameraView.setRightClickListener(() -> toGallery());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera view follows the activity's pause and resume.
        jCameraView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        jCameraView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or crop changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    // The list is replaced, so a pick drops earlier captures and picks; items
                    // whose MIME type contains video are skipped.
                    selectPicFilePaths = new ArrayList<>();
                    if (selectList != null) {
                        for (int i = 0; i < selectList.size(); i++) {
                            LocalMedia media = selectList.get(i);
                            if (!media.getMimeType().contains("video")) {
                                savePictureFile(media);
                            }
                        }
                    }
                    jCameraView.setVisibility(View.GONE);
                    photo_upload_ll.setVisibility(View.VISIBLE);
                    // With no images left, e.g. when only videos were picked, the counter reads
                    // 1/0.
                    tv_pageIndex.setText("1/" + selectPicFilePaths.size());
                    selectPosition = 0;
                    // notifyFiles passes the new list object to the adapter.
                    imagePagerAdpter.notifyFiles(selectPicFilePaths);
                    break;
                case 0x34:
                    //剪切图片返回
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Copies the cropped file into a fresh file and puts it at
                            // selectPosition, so the page shows the edit.
                            setImageView(cameraSavePath);
                        }
                    });
                    break;
            }
        }
    }

    private void saveVideo(LocalMedia media) {
        file_type = 1;
        String path = media.getRealPath();
        if (TextUtils.isEmpty(path)) path = media.getPath();
        if (path.contains("content://")) {
            Uri uri = Uri.parse(media.getPath());
            path = uri.getPath();
        }
        photo_edit_tv.setVisibility(View.INVISIBLE);
        videoSavePath = new File(path);
        jCameraView.setVisibility(View.GONE);
        photo_upload_ll.setVisibility(View.VISIBLE);
        //直接执行发送指令
        uploadImage();
    }

    private void savePicturePhoto(LocalMedia media) {
        hasPicture = true;
        photo_edit_tv.setVisibility(View.VISIBLE);
        file_type = 0;
        int width = media.getWidth();
        int height = media.getHeight();
        String path = media.getRealPath();
        if (TextUtils.isEmpty(path)) path = media.getPath();
        Uri uri = null;
        if (path.contains("content://")) {
            uri = Uri.parse(media.getPath());
        } else {
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(this, "com.evdatec.eduscreenshare2.rc.provider",
                        new File(path));
            } else {
                uri = Uri.fromFile(new File(path));
            }
        }
        if (cameraSavePath.exists()) {
            cameraSavePath.delete();
            try {
                cameraSavePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BitmapUtils.savePic(uri, cameraSavePath.getAbsolutePath(), this, width, height);
        selectPicFilePaths.add(new File(cameraSavePath.getAbsolutePath()));
    }

    /**
     * Copies one picked image into the ScreenSharePic folder, appends the copy to the list and
     * points cameraSavePath at it.
     */
    private void savePictureFile(LocalMedia media) {
        hasPicture = true;
        photo_edit_tv.setVisibility(View.VISIBLE);
        file_type = 0;
        int width = media.getWidth();
        int height = media.getHeight();
        String path = media.getRealPath();
        if (TextUtils.isEmpty(path)) {
            path = media.getPath();
        }
        // Content URIs are decoded and rewritten by BitmapUtils.savePic at the media's width and
        // height; plain paths are copied byte for byte.
        if (path.contains("content://")) {
            Uri uri = Uri.parse(media.getPath());
            // The new name appends the list size to the milliseconds so that picks handled within
            // one millisecond differ, e.g. 123456 with two entries gives 1234562.jpg; if
            // cameraSavePath was missing, that path is reused as is.
            if (cameraSavePath.exists()) {
                cameraSavePath = new File(Environment.getExternalStorageDirectory().getPath() +
                        "/Evdatec/ScreenSharePic/" + System.currentTimeMillis() + selectPicFilePaths.size() + ".jpg");
                try {
                    cameraSavePath.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            BitmapUtils.savePic(uri, cameraSavePath.getAbsolutePath(), this, width, height);
            selectPicFilePaths.add(new File(cameraSavePath.getAbsolutePath()));
        }else {
            File file = new File(Environment.getExternalStorageDirectory().getPath() +
                    "/Evdatec/ScreenSharePic/" + System.currentTimeMillis() + selectPicFilePaths.size() + ".jpg");
            // A leftover file with the same name is removed first.
            if(file.exists()){
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The copy's result code is not checked, so a failed copy still adds the file.
            copySdcardFile(path,file.getAbsolutePath());
            selectPicFilePaths.add(file);
            // As in the content branch, cameraSavePath names the last chosen picture, the one the
            // result screen shows.
            cameraSavePath = file;
        }
    }


    /**
     * Copies the file to a fresh timestamped name, so the list holds its own copy and a later
     * write to the source leaves the page unchanged.
     */
    private void setImageView(File file) {
        if (file != null && file.exists() && !file.isDirectory()) {
            File newFile = new File(Environment.getExternalStorageDirectory().getPath() +
                    "/Evdatec/ScreenSharePic/" + System.currentTimeMillis() + ".jpg");
            if (newFile.exists()) {
                newFile.delete();
            }
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            copySdcardFile(file.getAbsolutePath(), newFile.getAbsolutePath());
            if (selectPicFilePaths == null) {
                selectPicFilePaths = new ArrayList<>();
            }
            // -1 appends the copy and sets selectPosition to 0; an index in range replaces that
            // page; an index past the end leaves the list unchanged, though the adapter is still
            // notified.
            if (selectPosition < 0) {
                selectPicFilePaths.add(newFile);
                selectPosition = 0;
            } else if (selectPosition < selectPicFilePaths.size()) {
                selectPicFilePaths.set(selectPosition, newFile);
            }
            imagePagerAdpter.notifyFiles(selectPicFilePaths);
        }
    }

    /**
     * Copies in 1 KB chunks and returns 0 on success or -1 on any exception; callers in this class
     * ignore the result.
     */
    private int copySdcardFile(String fromFile, String toFile) {
        try {
            InputStream fosfrom = new FileInputStream(fromFile);
            OutputStream fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
            return 0;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Static, so it is shared by every instance of this activity. It tells onBackPressed that a
     * send runs; a send is cancelled by interrupting its thread, which sendImage checks.
     */
    private static boolean uploading = false;

    /**
     * Checks cameraSavePath, cancels a previous send, resets the byte counters and starts a thread
     * that sends according to upload_type.
     */
    private void uploadImage() {
        if (cameraSavePath == null || !cameraSavePath.exists()) {
            return;
        }
        // Cancels any earlier send first: it ends with the file it is writing. The new thread sets
        // the flag back to true once it starts.
        uploading = false;
        if(uploadThread != null){
            uploadThread.interrupt();
            uploadThread = null;
        }
        // totalBytes is the sum of all listed file sizes, e.g. 300 KB and 200 KB give 500 KB, so
        // one percentage covers the whole batch.
        uploadedBytes = 0;
        totalBytes = 0;
        for(int i =0;i<selectPicFilePaths.size();i++){
            File f = selectPicFilePaths.get(i);
            totalBytes+=f.length();
        }
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                uploading = true;
                // Direct mode sends each image in list order with its index and pauses 200 ms
                // between them; once the thread is interrupted, the entry check in sendImage skips
                // the remaining files.
                if (upload_type == 1) {
                    if (file_type == 0) {
                        for (int i = 0; i < selectPicFilePaths.size(); i++) {
                            sendImage(selectPicFilePaths.get(i), i);
                            SystemClock.sleep(200);
                        }
                    } else {
                        sendImage(videoSavePath, -1);
                    }
                } else {
                    // Platform mode uploads only the first entry and makes it the file the result
                    // screen shows.
                    if (selectPicFilePaths == null || selectPicFilePaths.size() < 1) {
                        return;
                    }
                    cameraSavePath = selectPicFilePaths.get(0);
                    sendPlatform(cameraSavePath, uploadUrl);
                }
            }
        });
        // The button reads uploading until the last direct send or the upload callback resets it.
        photo_upload_tv.setText(getResources().getString(R.string.uploading));
        uploadThread.start();
    }

    /**
     * Posts one multipart request to url and reports progress and result on the main thread; it is
     * synchronized on the activity, like sendImage, so the two never run at the same time.
     */
    private synchronized void sendPlatform(File file, String url) {
        if (TextUtils.isEmpty(url) || !file.exists()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PhotographActivity.this, "图片不存在，请重新选择上传", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (!url.contains("http://") && !url.contains("https://")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PhotographActivity.this, "请检查二维码，重新扫码上传", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Takes everything from uuid= to the end of the URL, then strips every uuid= key, e.g.
        // ...?uuid=abc gives abc; without uuid= the value is empty.
        String uuid = "";
        if (url.contains("uuid=")) {
            int position = url.indexOf("uuid=");
            uuid = url.substring(position, url.length());
        }
        uuid = uuid.replaceAll("uuid=", "");
        // Fields sent: uuid, filesize as a decimal string, and the file itself under the name
        // file.
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(url);
        builder.addMultipartParameter("uuid", uuid);
        builder.addMultipartParameter("filesize", "" + file.length());
        builder.addMultipartFile("file", file);

        builder.build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // Here totalBytes is the library's request size, not the field; e.g. 512
                        // of 2048 bytes gives 25.
                        int percent = (int) ((bytesUploaded * 100) / totalBytes);
                        percent = percent > 100 ? 100 : percent;
                        Message msg = handler.obtainMessage();
                        msg.arg1 = percent;
                        msg.sendToTarget();
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                photo_upload_tv.setText(getResources().getString(R.string.upload));
                            }
                        });
                        Intent intent = new Intent(PhotographActivity.this, PictureActivity.class);
                        intent.putExtra("picture", cameraSavePath.getAbsolutePath());
                        intent.putExtra("uploadtype", 2);
                        intent.putExtra("uploadurl", uploadUrl);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(ANError anError) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                photo_upload_tv.setText(getResources().getString(R.string.upload));
                                Toast.makeText(PhotographActivity.this, "图片上传失败，请重新上传", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // -1 hides the progress overlay.
                        Message msg = handler.obtainMessage();
                        msg.arg1 = -1;
                        msg.sendToTarget();
                    }
                });
    }

    /**
     * Streams one file over the service's socket as a header and then the body; the last index
     * also resets the button, and a successful send at the last index opens the result screen.
     */
    private synchronized void sendImage(File file, int position) {
        Log.e("Upload","total:"+totalBytes+","+uploadedBytes);
        SocketService socketService = ScreenRecorderCtrl.getInstance().getSocketService();
        if (socketService == null) return;
        // A missing or empty file returns here, before the button reset and the result steps at
        // the end.
        if (!file.exists() || file.length() <= 0) return;
        Socket socket = socketService.getSocketCtrl();
        boolean success = false;
        // An interrupted thread skips the send but still reaches the index checks below.
        if (socket != null && socket.isConnected() && file != null && file.exists() && !socket.isOutputShutdown()
                && !Thread.currentThread().isInterrupted()) {
            byte[] headBytes;
            FileInputStream fis = null;
            try {
                String fname = file.getName();
                byte[] array = fname.getBytes();
                try {
                    fis = new FileInputStream(file);
                } catch (Exception ex) {
                }
                if (fis == null) {
                    return;
                }
                long total = file.length();
                //2个字节--命令包前缀
                //2个字节--命令码
                //2个字节--标识名称长度
                //array.length---标识名称字符串
                //4个字节--文件大小
                headBytes = new byte[2 + 2 + 2 + array.length + 4];
                System.arraycopy(intToByte2(Constant.PRO_HEAD), 0, headBytes, 0, 2);
                System.arraycopy(intToByte2(LibConstant.CMD_SEND_IMAGE), 0, headBytes, 2, 2);
                System.arraycopy(intToByte2(array.length), 0, headBytes, 4, 2);
                System.arraycopy(array, 0, headBytes, 6, array.length);
                // The header is 10 bytes plus the name's bytes in the platform charset; e.g. the
                // name a.jpg gives 15 bytes, with the 4-byte size at offset 11.
                System.arraycopy(longToByte2(file.length()), 0, headBytes, array.length+2+2+2, 4);
                Log.e("upload", "sendimage:" + headBytes.length + "," + fname + "," + total);
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(headBytes);
                byte[] buffer = new byte[2048];
                int len = -1;
                int count = 0;
                long realtotal = 2+2+2+array.length+4;
                int curPercent = (int)(uploadedBytes*100/totalBytes);
                // Once the send is cancelled (its thread interrupted), the rest of the file is still
                // written, since the header gave its full size, but is no longer counted, and the
                // file ends as a failure.
                while ((len = fis.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                    if (Thread.currentThread().isInterrupted()) continue;
                    count++;
                    // Each read adds the full 2048 rather than len, so a 3000-byte file counts
                    // 4096; the caps at 100 keep the percentage in range.
                    realtotal+=buffer.length;
                    uploadedBytes +=buffer.length;
                    // A progress message goes out every second chunk, i.e. every 4 KB counted.
                    if(count%2==0){
                        int percent = (int)(uploadedBytes*100/totalBytes);
                        percent = percent>100?100:percent;
                        Message msg = handler.obtainMessage();
                        msg.arg1 = percent;
                        msg.sendToTarget();
                        count = 0;
                    }
                    Log.e("upload", "sendimage:" + fname + "--" + realtotal);
                }
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("cancelled");
                int percent = (int)(uploadedBytes*100/totalBytes);
                percent = percent>100?100:percent;
                Message msg = handler.obtainMessage();
                msg.arg1 = percent;
                msg.sendToTarget();
                // success is set only after the whole body has been written and flushed.
                outputStream.flush();
                success = true;
            } catch (IOException e) {
                Log.e("upload", "error=", e);
                // Any I/O or other failure, or a cancel, hides the overlay. success stays false, so
                // the result screen is not opened.
                Message msg = handler.obtainMessage();
                msg.arg1 = -1;
                msg.sendToTarget();
            } catch (Exception e) {
                Log.e("upload", "error=", e);
                Message msg = handler.obtainMessage();
                msg.arg1 = -1;
                msg.sendToTarget();
            }
            // The input stream is closed here; the socket itself stays open for the next file.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only the last list index resets the button; a video's -1 counts as last only when the
        // image list is empty.
        if (position ==  selectPicFilePaths.size()-1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photo_upload_tv.setText(getResources().getString(R.string.upload));
                }
            });
        }
        if (success) {
            // Earlier images in a batch open nothing; only a successful send at the last index
            // opens the result screen with cameraSavePath and file_type, and then this screen
            // finishes.
            if(position==selectPicFilePaths.size()-1){
                Intent intent = new Intent(this, PictureActivity.class);
                intent.putExtra("picture", cameraSavePath.getAbsolutePath());
                intent.putExtra("type", file_type);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Keeps the low 16 bits, low byte first; e.g. 0x1234 gives 0x34 0x12, and 70000 keeps only
     * 0x1170.
     */
    private byte[] intToByte2(int value) {
        byte[] bytes = new byte[2];
        bytes[0] = ((byte) (value & 0xFF));
        bytes[1] = ((byte) ((value & 0xFF00) >> 8));
        return bytes;
    }

    /**
     * Keeps the low 32 bits, low byte first, so sizes of 4 GiB or more wrap; e.g. 70000 gives 0x70
     * 0x11 0x01 0x00.
     */
    private byte[] longToByte2(long value) {
        byte[] b = new byte[4];
        b[0] = (byte) (value & 0xff);
        b[1] = (byte) ((value >> 8) & 0xff);
        b[2] = (byte) ((value >> 16) & 0xff);
        b[3] = (byte) ((value >> 24) & 0xff);
        Log.e("Photograph", "sendimage:" + b[0] + "," + b[1] + "," + b[2] + "," + b[3]);
        return b;
    }
}
