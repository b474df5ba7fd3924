/*
 * Drives photo capture, picking, turning and sending from MainActivity in Robolectric, against a
 * TeachingPc and a TeachingPlatform on loopback. setUp stops leftover heartbeats, registers a
 * documents provider and a back camera, grants permissions, fakes a Wi-Fi connection and builds
 * the main screen; tests then scan a code, either JSON that links to the PC or an uploadurl::
 * string for the platform, and open PhotographActivity from the intent main starts. The JpegCamera
 * shadow hands over whatever JPEG the test placed in its static field, and pickers are answered
 * with file or content URIs built by the helpers. upload() clicks send, waits for
 * PictureActivity's intent and, for PC sends, for every file at the PC.
 */
package com.evdatec.eduscreenshare2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.evdatec.eduscreenshare2.photoutils.BitmapUtils;
import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.eduscreenshare2.widget.DrawImageView;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.Thread.HeartBeatThrd;
import com.evdatec.screenrecoderlib.util.ActivityUtil;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.testing.AppHost;
import com.example.rotatepicture.CropPhotoActivity;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import javax.imageio.ImageIO;

import teachingpc.TeachingPc;
import teachingplatform.TeachingPlatform;

/**
 * Photos taken or chosen, turned, sent to the teaching PC or uploaded to the teaching platform, from the
 * main screen, with the PC and the platform stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoTest.JpegCamera.class, AppHost.RealSleep.class})
public class PhotoTest {
    // Opaque ARGB red and blue, used to paint the two halves of the generated JPEGs.
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    // Every helper resolves content, system services and permissions through this one Application.
    private final Application app = RuntimeEnvironment.getApplication();
    // Fresh temporary directory holding the PC's and the platform's received files and the images
    // offered as files on the phone.
    private File folder;
    private int[] ports;
    private TeachingPc pc;
    private TeachingPlatform platform;
    private MainActivity main;

    /** The host's camera: it hands the JPEG a real camera would take to the app. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Set by takePhoto before the capture button is pressed; takePicture hands it over
         * unchanged.
         */
        static byte[] jpeg;
        /**
         * The most recent shadow to start previewing, so takePhoto can check the preview actually
         * began.
         */
        static JpegCamera previewing;
        @RealObject
        Camera real;

        @Implementation
        @Override
        protected void startPreview() {
            // Keeps the shadow's own preview state so isPreviewing() reports true for the camera
            // the app opened.
            super.startPreview();
            previewing = this;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpegCallback) {
            // The preview stops and only the JPEG callback runs, synchronously on the calling
            // thread; the shutter and raw callbacks are never called.
            stopPreview();
            jpegCallback.onPictureTaken(jpeg, real);
        }
    }

    /** The documents behind the system's picker, typed by their extension (share() gives their content). */
    public static class Documents extends ContentProvider {
        static final String AUTHORITY = "picker.documents";

        @Override
        public String getType(Uri uri) {
            // The type comes from the URI's file extension, e.g. .../d.jpg gives image/jpeg and
            // .../clip.mp4 gives video/mp4.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // No cursor is offered, so anything the app learns about an item comes from getType
            // and from the stream share() registers.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Heartbeats from an earlier test's link are ended before the controller is marked
        // disconnected.
        stopHeartbeats();
        ScreenRecorderCtrl.getInstance().setConnected(false);
        MainActivity.isConnected = false;
        folder = Files.createTempDirectory("photo").toFile();
        // The provider is registered under the authority share() builds its content URIs with.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera mounted at 90 degrees; the capture test expects its 80x60 JPEG to be
        // stored as 60x80.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ports = TeachingPc.freePorts();
        pc = new TeachingPc(ports[0], ports[1], new File(folder, "pc"));
        pc.start();
        platform = new TeachingPlatform(0, new File(folder, "platform"));
        platform.start();
        // Grants every permission the app may ask for, so no runtime permission request interrupts
        // a flow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAPTURE_AUDIO_OUTPUT, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // WifiManager reports a connection with a network id of 1, as on a classroom network.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("classroom");
        shadowOf(wifi).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.createStartedServices();
    }

    /** Lets the heartbeats of a link end: each stops after its next beat. */
    private static void stopHeartbeats() throws InterruptedException {
        // Each heartbeat thread is joined for at most 3 s, so a thread that does not end delays
        // setUp or tearDown without failing it.
        ScreenRecorderCtrl.getInstance().setSendHeartBeat(false);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HeartBeatThrd) {
                thread.join(3000);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        ScreenRecorderCtrl ctrl = ScreenRecorderCtrl.getInstance();
        // Heartbeats end before the service sockets close, and the PC and platform close only
        // after the app's side is shut down.
        stopHeartbeats();
        if (ctrl.getSocketService() != null) {
            ctrl.getSocketService().CloseSocket();
            ctrl.getSocketService().CloseHeartSocket();
        }
        ctrl.setConnected(false);
        ctrl.setEquip("");
        // The flag is reset, as openPhotoScreen's scan with a wanip may have set it.
        LibConstant.HASWAN_ADDRESS = false;
        // Every activity the app tracked is destroyed, so no screen or reader of this test lives
        // on into the next.
        ActivityUtil.destroyAll();
        pc.close();
        platform.close();
        // The camera info added in setUp is cleared, so the next setUp's addCameraInfo(0, ...)
        // starts from an empty list.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void takePhotoSendsItToThePc() throws Exception {
        PhotographActivity photo = openPhotoScreen();
        takePhoto(photo, jpeg(80, 60, RED, BLUE));
        // One photo shown as page 1 of 1; the saved file is decoded to check it was stored
        // upright.
        assertEquals("1/1", text(photo, R.id.tv_pageIndex));
        File shot = photo.selectPicFilePaths.get(0);
        Bitmap upright = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(60, upright.getWidth());
        assertEquals(80, upright.getHeight());

        Intent result = upload(photo);
        assertEquals(1, pc.received().size());
        // The PC must receive the very bytes of the saved file, and the progress ring must read
        // 100.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(pc.received().get(0).toPath()));
        assertEquals(100, ((DonutProgress) photo.findViewById(R.id.donut_progress)).getProgress());

        ActivityController<PictureActivity> shown = Robolectric.buildActivity(PictureActivity.class, result).setup();
        assertTrue(((DrawImageView) shown.get().findViewById(R.id.image)).getDrawable() != null);
        // Upload-again on the result screen must reopen the photo screen with uploadtype 1, a PC
        // send.
        shown.get().findViewById(R.id.photo_uploadagain_tv).performClick();
        Intent reopen = shadowOf(shown.get()).getNextStartedActivity();
        assertEquals(PhotographActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(1, reopen.getIntExtra("uploadtype", 0));
        shown.pause().stop().destroy();
        PhotographActivity second = Robolectric.buildActivity(PhotographActivity.class, reopen).setup().get();
        takePhoto(second, jpeg(80, 60, BLUE, RED));
        ActivityController<PictureActivity> shownAgain = Robolectric.buildActivity(PictureActivity.class, upload(second)).setup();
        assertEquals(2, pc.received().size());
        // The PC's image-exit command must close the second result screen, which is then fully
        // torn down.
        pc.sendCommand(LibConstant.CMD_IMAGE_EXIT);
        AppHost.until("the PC closes the second picture", 5000, () -> shownAgain.get().isFinishing());
        closePicture(shownAgain);

        PhotographActivity third = Robolectric.buildActivity(PhotographActivity.class, reopen).setup().get();
        // Close commands are counted before the back click, so only one sent by this third screen
        // satisfies the wait.
        int closes = Collections.frequency(pc.commands(), LibConstant.CMD_CLOSE_IMAGE);
        third.findViewById(R.id.photo_back_ll).performClick();
        AppHost.until("CMD_CLOSE_IMAGE", 5000,
                () -> Collections.frequency(pc.commands(), LibConstant.CMD_CLOSE_IMAGE) > closes);
        assertTrue(third.isFinishing());

        // Wi-Fi goes off while a picture is shown: its reader keeps its pace on the closed control socket
        ActivityController<PictureActivity> last = Robolectric.buildActivity(PictureActivity.class, result).setup();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle();
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        // CPU time of the picture's reader thread is sampled over 1.5 s; under 100_000_000 ns, or
        // 0.1 s of CPU, means it is not spinning on the closed socket.
        long start = cpu.getThreadCpuTime(last.get().readThread.getId());
        Thread.sleep(1500);
        assertTrue(cpu.getThreadCpuTime(last.get().readThread.getId()) - start < 100_000_000L);
        closePicture(last);
    }

    @Test
    public void choosesSeveralPhotosSkipsTheVideoAndSendsEach() throws Exception {
        PhotographActivity photo = openPhotoScreen();
        // The camera view's album button opens the first picker; later rounds use the choose
        // button.
        cameraButton(photo, 2).performClick();
        // copies made in the same millisecond each keep their own file
        for (int pick = 0; pick < 5; pick++) {
            if (pick > 0) {
                photo.findViewById(R.id.photo_choose_tv).performClick();
            }
            // Six items per round: three files, a video and two content URIs; the video must be
            // left out, making 5 pages.
            answerPicker(photo, onPhone("a.jpg", jpeg(64, 48, RED, RED)),
                    share("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}),
                    onPhone("b.jpg", jpeg(48, 64, BLUE, BLUE)), onPhone("c.jpg", jpeg(32, 32, RED, BLUE)),
                    share("d.jpg", jpeg(40, 30, BLUE, RED)), share("e.jpg", jpeg(30, 40, RED, BLUE)));
            assertEquals("1/5", text(photo, R.id.tv_pageIndex));
            // A set of the paths still holding 5 shows no two copies share a file.
            assertEquals(5, new HashSet<>(photo.selectPicFilePaths).size());
        }
        // Order is kept with the video skipped: d.jpg, 40x30, is fourth and e.jpg, 30x40, fifth,
        // so their heights are 30 and 40.
        assertEquals(30, BitmapFactory.decodeFile(photo.selectPicFilePaths.get(3).getPath()).getHeight());
        assertEquals(40, BitmapFactory.decodeFile(photo.selectPicFilePaths.get(4).getPath()).getHeight());

        upload(photo);
        assertEquals(5, pc.received().size());
        for (int i = 0; i < 5; i++) {
            File sent = photo.selectPicFilePaths.get(i);
            // Each image arrives at the PC under the same name and with the same bytes, in page
            // order.
            assertEquals(sent.getName(), pc.received().get(i).getName());
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(pc.received().get(i).toPath()));
        }
    }

    @Test
    public void backOrUploadAgainDuringASendKeepsThePcsStreamWhole() throws Exception {
        PhotographActivity photo = openPhotoScreen();
        cameraButton(photo, 2).performClick();
        Uri[] picks = new Uri[5];
        for (int i = 0; i < picks.length; i++) {
            // Five 64x48 images, alternating red/red and red/blue.
            picks[i] = onPhone(i + ".jpg", jpeg(64, 48, RED, i % 2 == 0 ? RED : BLUE));
        }
        answerPicker(photo, picks);
        // back while the images go: the send stops and opens no result screen
        photo.findViewById(R.id.photo_upload_tv).performClick();
        AppHost.until("the first image", 5000, () -> pc.received().size() == 1);
        // Back is pressed once the PC holds the first image, so it lands mid-send.
        photo.onBackPressed();
        // The send has ended when the button text goes back to the upload string; no result screen
        // may have started and the photo screen must stay open.
        AppHost.until("the send ends", 5000, () -> text(photo, R.id.photo_upload_tv).equals(photo.getString(R.string.upload)));
        assertEquals(null, shadowOf(photo).peekNextStartedActivity());
        assertTrue(!photo.isFinishing());

        // upload, then upload again while it runs: the images go once more, whole and in order, with one result
        int sent = pc.received().size();
        photo.findViewById(R.id.photo_upload_tv).performClick();
        AppHost.until("the first image again", 5000, () -> pc.received().size() == sent + 1);
        // The upload() call is the second click while the send runs; its result names the fifth
        // file, the last one sent.
        assertEquals(photo.selectPicFilePaths.get(4).getPath(), upload(photo).getStringExtra("picture"));
        int all = pc.received().size();
        // After one more second no extra file may arrive, so the double click caused no third
        // send.
        Thread.sleep(1000);
        assertEquals(all, pc.received().size());
        for (int i = 0; i < 5; i++) {
            // The last five received, counted back from the end, must match the pages by name and
            // bytes in order.
            File received = pc.received().get(all - 5 + i);
            assertEquals(photo.selectPicFilePaths.get(i).getName(), received.getName());
            assertArrayEquals(Files.readAllBytes(photo.selectPicFilePaths.get(i).toPath()), Files.readAllBytes(received.toPath()));
        }
        // Only one result screen may start; upload() already took it.
        assertEquals(null, shadowOf(photo).getNextStartedActivity());
    }

    @Test
    public void aLargeSquarePictureIsScaledDownLikeTheOthers() throws Exception {
        File target = new File(folder, "square.jpg");
        // The 64x64 file is saved under a 32x32 limit and must come out 32 wide.
        assertTrue(BitmapUtils.savePic(onPhone("big.jpg", jpeg(64, 64, RED, BLUE)), target.getPath(), app, 32, 32));
        assertEquals(32, BitmapFactory.decodeFile(target.getPath()).getWidth());
    }

    @Test
    public void turnedPhotoIsWhatIsSent() throws Exception {
        PhotographActivity photo = openPhotoScreen();
        photo.findViewById(R.id.photo_choose_tv).performClick();
        // One 60x40 image picked as a content URI.
        answerPicker(photo, share("wide.jpg", jpeg(60, 40, RED, BLUE)));
        photo.findViewById(R.id.photo_edit_tv).performClick();
        Intent edit = lastStarted(photo);
        assertEquals(CropPhotoActivity.class.getName(), edit.getComponent().getClassName());
        CropPhotoActivity crop = Robolectric.buildActivity(CropPhotoActivity.class, edit).setup().get();
        // One quarter turn right, then save; the crop screen must finish.
        crop.findViewById(R.id.crop_right_tv).performClick();
        crop.findViewById(R.id.crop_save_tv).performClick();
        assertTrue(crop.isFinishing());
        // The crop screen's result code and intent are handed back to the photo screen as its
        // onActivityResult.
        shadowOf(photo).receiveResult(edit, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();

        File turned = photo.selectPicFilePaths.get(0);
        Bitmap bitmap = BitmapFactory.decodeFile(turned.getPath());
        // After the turn the stored page is 40x60, and those exact bytes are what the PC receives.
        assertEquals(40, bitmap.getWidth());
        assertEquals(60, bitmap.getHeight());
        upload(photo);
        assertArrayEquals(Files.readAllBytes(turned.toPath()), Files.readAllBytes(pc.received().get(0).toPath()));
    }

    @Test
    public void turningGoesByQuarterTurnsAndBackKeepsThePhoto() throws Exception {
        File file = new File(folder, "turn.jpg");
        Files.write(file.toPath(), jpeg(60, 40, RED, BLUE));
        byte[] before = Files.readAllBytes(file.toPath());
        // The crop screen is opened directly on a file with the saved and cachePath extras.
        Intent edit = new Intent(app, CropPhotoActivity.class).putExtra("saved", true).putExtra("cachePath", file.getPath());
        CropPhotoActivity back = Robolectric.buildActivity(CropPhotoActivity.class, edit).setup().get();
        back.findViewById(R.id.crop_right_tv).performClick();
        // Turning and then backing out must cancel and leave the file's bytes untouched.
        back.findViewById(R.id.crop_back_tv).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));

        CropPhotoActivity crop = Robolectric.buildActivity(CropPhotoActivity.class, edit).setup().get();
        // Three quarter turns left equal one turn right, so the 60x40 image is saved as 40x60 with
        // RESULT_OK.
        for (int i = 0; i < 3; i++) {
            crop.findViewById(R.id.crop_left_tv).performClick();
        }
        crop.findViewById(R.id.crop_save_tv).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap turned = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, turned.getWidth());
        assertEquals(60, turned.getHeight());
    }

    @Test
    public void uploadsOnePhotoToThePlatform() throws Exception {
        // The platform flow needs no link to the PC; scanUploadUrl opens the photo screen with
        // uploadtype 2.
        PhotographActivity photo = scanUploadUrl("/upload?uuid=lesson-42");
        photo.findViewById(R.id.photo_choose_tv).performClick();
        answerPicker(photo, share("board.jpg", jpeg(64, 48, RED, BLUE)));

        Intent result = upload(photo);
        // The platform gets the uuid from the URL and the exact bytes of the picked file.
        assertEquals(2, result.getIntExtra("uploadtype", 0));
        assertEquals(Collections.singletonList("lesson-42"), platform.uuids());
        assertArrayEquals(Files.readAllBytes(photo.selectPicFilePaths.get(0).toPath()),
                Files.readAllBytes(platform.received().get(0).toPath()));
        assertEquals(100, ((DonutProgress) photo.findViewById(R.id.donut_progress)).getProgress());
        PictureActivity shown = Robolectric.buildActivity(PictureActivity.class, result).setup().get();
        // Upload-again is hidden on the result screen of a platform upload.
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.photo_uploadagain_tv).getVisibility());
    }

    @Test
    public void platformUuidIsAllAfterUuidAndItsRefusalIsToasted() throws Exception {
        PhotographActivity photo = scanUploadUrl("/upload?uuid=ab12&x=1");
        photo.findViewById(R.id.photo_choose_tv).performClick();
        answerPicker(photo, share("one.jpg", jpeg(32, 32, RED, RED)));
        upload(photo);
        // The uuid taken is the whole rest of the URL after uuid=, so ab12&x=1 includes the &x=1.
        assertEquals(Collections.singletonList("ab12&x=1"), platform.uuids());

        // With the platform closed, the next upload must fail with a toast, hide the loading panel
        // and keep the screen open.
        platform.close();
        PhotographActivity failing = scanUploadUrl("/upload?uuid=gone");
        failing.findViewById(R.id.photo_choose_tv).performClick();
        answerPicker(failing, share("two.jpg", jpeg(32, 32, BLUE, BLUE)));
        ShadowToast.reset();
        failing.findViewById(R.id.photo_upload_tv).performClick();
        // The toast may take up to 10 s, waiting out the failed connection.
        AppHost.until("failure toast", 10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals("图片上传失败，请重新上传", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, failing.findViewById(R.id.upload_loading_ll).getVisibility());
        assertTrue(!failing.isFinishing());
    }

    @Test
    public void progressFollowsTheUploadAndMinusOneHidesIt() {
        // Opened without scanning or picking, so only the handler's progress messages are
        // exercised.
        Intent open = new Intent(app, PhotographActivity.class).putExtra("uploadtype", 2)
                .putExtra("uploadurl", "http://127.0.0.1:" + platform.port() + "/upload?uuid=p");
        PhotographActivity photo = Robolectric.buildActivity(PhotographActivity.class, open).setup().get();
        DonutProgress ring = photo.findViewById(R.id.donut_progress);
        // A message with arg1 37 sets the ring to 37 and shows the loading panel; -1 hides the
        // panel.
        post(photo, 37);
        assertEquals(37, ring.getProgress());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.upload_loading_ll).getVisibility());
        post(photo, -1);
        assertEquals(View.GONE, photo.findViewById(R.id.upload_loading_ll).getVisibility());
        photo.upload_type = 1;
        post(photo, 37);
        assertEquals("direct send with nothing to send reads 100", 100, ring.getProgress());
    }

    private PhotographActivity openPhotoScreen() {
        scan("{\"ip\":\"127.0.0.1\",\"port\":" + ports[0] + ",\"equip\":\"PC\",\"heart\":" + ports[1]
                + ",\"wanip\":\"127.0.0.1\"}");
        // The take-photo entry turns visible once the link with wanip is up; the test waits up to
        // 10 s for it.
        AppHost.until("link with wanip", 10000,
                () -> main.findViewById(R.id.mainnew_takephoto_ll).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.tv_takephoto).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotographActivity.class.getName(), open.getComponent().getClassName());
        // The photo screen opened from the main screen sends to the PC, uploadtype 1.
        assertEquals(1, open.getIntExtra("uploadtype", 0));
        return Robolectric.buildActivity(PhotographActivity.class, open).setup().get();
    }

    private PhotographActivity scanUploadUrl(String path) {
        scan("uploadurl::127.0.0.1:" + platform.port() + path);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("uploadtype", 0));
        assertEquals("http://127.0.0.1:" + platform.port() + path, open.getStringExtra("uploadurl"));
        return Robolectric.buildActivity(PhotographActivity.class, open).setup().get();
    }

    private void scan(String contents) {
        main.findViewById(R.id.iv_scanner).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivity();
        // The scanner activity started by the click is answered with the scanned text under the
        // zxing result key.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        idle();
    }

    /** Takes a photo with JCameraView's preview and capture button; the host's camera gives the JPEG. */
    private static void takePhoto(PhotographActivity photo, byte[] jpeg) {
        SurfaceView preview = (SurfaceView) ((ViewGroup) photo.findViewById(R.id.jcameraview)).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric creates no surface, so each callback registered on the preview's holder is
        // told the surface exists, letting the camera view open the camera and start the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(JpegCamera.previewing.isPreviewing());
        JpegCamera.jpeg = jpeg;
        // The capture button triggers takePicture on the shadow, which hands back the JPEG set
        // just before.
        cameraButton(photo, 1).performClick();
        idle();
    }

    /** JCameraView's buttons: 0 back, 1 capture, 2 album. */
    private static View cameraButton(PhotographActivity photo, int index) {
        ViewGroup camera = photo.findViewById(R.id.jcameraview);
        // The buttons are the children of the camera view's second child.
        return ((ViewGroup) camera.getChildAt(1)).getChildAt(index);
    }

    /** Answers the system's picker with the given items, as it would. */
    private Intent answerPicker(Activity activity, Uri... uris) {
        Intent picker = lastStarted(activity);
        Intent answer = new Intent();
        // A picker allowing several items is answered with ClipData holding every URI in order;
        // otherwise only the first URI is set as the data.
        if (picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            ClipData clip = ClipData.newRawUri("photos", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            answer.setClipData(clip);
        } else {
            answer.setData(uris[0]);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, answer);
        idle();
        return picker;
    }

    private static Intent lastStarted(Activity activity) {
        // One plain started intent is dropped before the next for-result intent is returned.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Sends, waits for the result screen that follows and returns its intent. */
    private Intent upload(PhotographActivity photo) {
        // The PC's count is taken before the click, so the wait below looks only for files from
        // this send.
        int before = pc.received().size();
        photo.findViewById(R.id.photo_upload_tv).performClick();
        // Polls up to 10 s for the next started activity, which must be PictureActivity, with the
        // photo screen finishing.
        AppHost.until("the result screen", 10000, () -> shadowOf(photo).peekNextStartedActivity() != null);
        idle();
        Intent result = shadowOf(photo).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(photo.isFinishing());
        // Uploads of type 2 go to the platform, so the PC count is only awaited for other types;
        // then it must grow by one per selected page.
        if (result.getIntExtra("uploadtype", 0) != 2) {
            AppHost.until("the PC has what was sent", 5000, () -> pc.received().size() == before + photo.selectPicFilePaths.size());
        }
        return result;
    }

    private void closePicture(ActivityController<PictureActivity> picture) {
        // The reader is taken before destroy, as the screen may drop its reference; a null reader
        // counts as ended.
        Thread reader = picture.get().readThread;
        picture.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppHost.until("the picture's reader ends", 5000, () -> reader == null || !reader.isAlive());
    }

    private void post(PhotographActivity photo, int percent) {
        // The message goes to the photo screen's handler with the percent in arg1, then the main
        // looper is idled so it is handled.
        Message msg = photo.handler.obtainMessage();
        msg.arg1 = percent;
        msg.sendToTarget();
        idle();
    }

    /** An item the system's picker offers, from its documents provider. */
    private Uri share(String name, byte[] bytes) {
        // The URI names the item in the provider's authority so getType can read its extension;
        // the registered supplier gives a new stream over the bytes on every open.
        Uri uri = Uri.parse("content://" + Documents.AUTHORITY + "/" + name);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** An image the picker offers as a file on the phone. */
    private Uri onPhone(String name, byte[] bytes) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private static byte[] jpeg(int width, int height, int left, int right) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns left of width/2 take the left colour and the rest the right one; with
                // width 80 that is columns 0 to 39 and 40 to 79.
                image.setRGB(x, y, x < width / 2 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written as JPEG through ImageIO on the host, not through Android's codecs.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task now due on the main looper, so posted results and handler messages take
        // effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
