/*
 * Robolectric tests that drive each cast from a MainActivity linked through the CastHost rule: the
 * screen cast, its voice switch, the camera cast, live camera encoding, CameraLiveUtil used
 * directly, and the guide dialog. Each test starts a cast from the app's own buttons. It then
 * polls with AppHost.until until the PC's frame or command counters change, stops the cast, and
 * checks the end command, the service and the activity. ShadowScreenCodec takes MediaCodec's
 * place, so a screen encoder is fed a 1000-byte screen every 40 ms through its input surface.
 */
package com.evdatec.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdatec.eduscreenshare2.CameraLive2Activity;
import com.evdatec.eduscreenshare2.CameraRecorderActivity;
import com.evdatec.eduscreenshare2.MainActivity;
import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.eduscreenshare2.utils.CameraLiveUtil;
import com.evdatec.eduscreenshare2.utils.CameraUtils;
import com.evdatec.eduscreenshare2.utils.VideoFrameModel;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.activity.ScreenRecorderActivity;
import com.evdatec.screenrecoderlib.activity.TPSettingActivity;
import com.evdatec.screenrecoderlib.service.ScreenRecorderService;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.screenrecoderlib.view.GuidenceDialog;
import com.evdatec.testing.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Casting, each case from MainActivity linked to the teaching-PC stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCodec.class, AppHost.RealSleep.class})
public class CastJobsTest {
    // JUnit builds a new test instance, and so a new CastHost, for each test method, so no cast or
    // PC counter carries over between tests.
    @Rule
    public final CastHost host = new CastHost();

    /** Cast the screen, frames reach the PC; stop ends it. */
    @Test
    public void castScreenAndStop() throws Exception {
        MainActivity main = host.linkedMain();
        ScreenRecorderActivity screen = host.startScreenCast(main);
        int sent = host.pc.videoFrames();
        // Counts from the value read before, so at least three frames must arrive after the cast
        // is under way, not only those sent while it started.
        AppHost.until("more frames", 5000, () -> host.pc.videoFrames() >= sent + 3);
        // The PC's byte total must be a whole multiple of NAL's length, so no frame reached it cut
        // short.
        assertEquals("whole frames", 0, host.pc.videoBytes() % CastHost.NAL.length);
        // Read before the stop so the service's shadow can still be checked once the cast has
        // ended.
        ScreenRecorderService service = ScreenRecorderCtrl.getInstance().getScreenService();

        screen.findViewById(com.evdatec.screenrecoderlib.R.id.tv_stop).performClick();
        assertTrue(host.pc.awaitCommand(LibConstant.CMD_END_TOU_PING, 5000));
        // isStoppedBySelf is true only when the service called stopSelf, so a service stopped from
        // outside fails this.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ScreenRecorderCtrl.getInstance().isIsstarted());
        // Advances the main looper by 2 s of virtual time so that work posted there with a delay,
        // such as the screen's finish, runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(screen.isFinishing());
        // The voice switch starts off, as voiceSwitchSendsSound checks, so a whole cast must send
        // no audio frame.
        assertEquals("no sound with the voice switch off", 0, host.pc.audioFrames());
    }

    /** The voice switch in TPSettingActivity, turned during a cast, starts and stops its sound. */
    @Test
    public void voiceSwitchSendsSound() throws Exception {
        MainActivity main = host.linkedMain();
        ScreenRecorderActivity screen = host.startScreenCast(main);
        TPSettingActivity setting = host.open(screen, com.evdatec.screenrecoderlib.R.id.tv_voicesetting,
                TPSettingActivity.class).get();
        ImageView voice = setting.findViewById(com.evdatec.screenrecoderlib.R.id.img_switch);
        // The switch's state shows only in the drawable that backs it; the shadow reports which
        // resource that drawable was made from.
        assertEquals(R.mipmap.switchoff, shadowOf(voice.getBackground()).getCreatedFromResId());
        voice.performClick();
        assertEquals(R.mipmap.switchon, shadowOf(voice.getBackground()).getCreatedFromResId());
        assertTrue(setting.getSharedPreferences("tpsetting", Context.MODE_PRIVATE).getBoolean("voice", false));
        AppHost.until("sound frames", 2500, () -> host.pc.audioFrames() >= 3);

        voice.performClick();
        // phoneSocket reads the phone's socketAudio field; null means switching off closed the
        // audio socket.
        AppHost.until("audio socket closed", 2000, () -> CastHost.phoneSocket("socketAudio") == null);
        // A 200 ms pause lets frames already in flight land, then the count must not change over
        // the next 300 ms.
        Thread.sleep(200);
        int sound = host.pc.audioFrames();
        Thread.sleep(300);
        assertEquals("sound after the switch's off", sound, host.pc.audioFrames());
        setting.findViewById(com.evdatec.screenrecoderlib.R.id.tv_exit).performClick();
        assertTrue(setting.isFinishing());
    }

    /** Cast the camera: preview, refocus when still, back ends it; a retry within 2 s is ignored. */
    @Test
    public void castCamera() throws Exception {
        MainActivity main = host.linkedMain();
        // The controller is kept so the camera screen can be paused and stopped before the retry
        // at the end.
        ActivityController<CameraRecorderActivity> controller = host.open(main, R.id.mainnew_ydzt_ll,
                CameraRecorderActivity.class);
        CameraRecorderActivity camera = controller.get();
        // Without this the preview never starts, since nothing else here calls surfaceCreated.
        showSurface(camera);
        Camera device = CameraUtils.getCamManagerInstance(camera).getCameraInstance();
        assertTrue(shadowOf(device).isPreviewing());
        SensorManager sensors = (SensorManager) camera.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Three accelerometer events: at 0 ms x is 5, so the phone is moving; at 100 and 700 ms
        // all is still. Timestamps are in nanoseconds, 1 + ms × 1,000,000, so the last is
        // 700,000,001.
        for (long ms : new long[]{0, 100, 700}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{ms == 0 ? 5 : 0, 0, 9.8f}).setTimestamp(1 + ms * 1000000L).build());
        }
        assertTrue("refocus once still", shadowOf(device).hasRequestedAutoFocus());

        // Answers the screen-capture request as granted, which starts the cast's screen service.
        CastHost.answerCapture(camera, true);
        CastHost.awaitScreenService();
        AppHost.until("camera cast frames", 5000, () -> host.pc.videoFrames() >= 3);

        camera.onBackPressed();
        assertTrue(host.pc.awaitCommand(LibConstant.CMD_END_TOU_PING, 5000));
        // Back must also release the camera, unregister every sensor listener and show the
        // closecamera toast.
        assertTrue(shadowOf(device).isReleased());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(camera.getString(R.string.closecamera), ShadowToast.getTextOfLatestToast());
        assertFalse(ScreenRecorderCtrl.getInstance().isIsstarted());
        controller.pause().stop();
        main.findViewById(R.id.mainnew_ydzt_ll).performClick();
        // The second tap comes well within 2 s of the first cast, so no new camera screen may
        // start.
        assertNull("a retry within 2 s", host.started(CameraRecorderActivity.class));
    }

    /** Live camera encoding: preview frames turned by YuvUtils, encoded and sent; the button stops it. */
    @Test
    public void liveCameraEncoding() throws Exception {
        host.linkedMain();
        CameraLive2Activity live = Robolectric.buildActivity(CameraLive2Activity.class).setup().get();
        showSurface(live);
        TextView record = live.findViewById(R.id.camera_control);
        record.performClick();
        assertTrue(host.pc.awaitCommand(LibConstant.CMD_START_TOU_PING, 5000));
        int w = CameraUtils.PREVIEW_WIDTH;
        int h = CameraUtils.PREVIEW_HEIGHT;
        // NV21 holds w×h luma bytes, then w×h/2 interleaved V,U bytes; a 4×2 frame is 8 + 4 = 12
        // bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Only the first luma column is marked, each byte with its row number, so the rotated
        // output can be traced.
        for (int y = 0; y < h; y++) {
            nv21[y * w] = (byte) y;
        }
        // Every chroma pair is V=2, U=3, so the switch to U,V order shows as 3 then 2 in the
        // encoder's input.
        for (int i = w * h; i < nv21.length; i += 2) {
            nv21[i] = 2;
            nv21[i + 1] = 3;
        }
        ShadowCamera camera = shadowOf(CameraUtils.getCamManagerInstance(live).getCameraInstance());
        for (int i = 0; i < 3; i++) {
            // Each call gets its own copy, as YuvUtils conversions such as nativeNV21ToYUV420p
            // rewrite their array in place.
            camera.invokePreviewCallback(nv21.clone());
            Thread.sleep(50);
        }
        AppHost.until("encoded frames", 5000, () -> host.pc.videoFrames() >= 3);
        byte[] in = host.lastEncoderInput;
        // Turned 90 degrees: the first row is the first column read bottom up; then NV12 (U, V).
        assertEquals((byte) (h - 1), in[0]);
        // The second output byte is the second row from the bottom of the first column, so h-2.
        assertEquals((byte) (h - 2), in[1]);
        assertEquals(3, in[w * h]);
        assertEquals(2, in[w * h + 1]);
        assertEquals("whole frames", 0, host.pc.videoBytes() % CastHost.NAL.length);

        record.performClick();
        assertTrue(host.pc.awaitCommand(LibConstant.CMD_END_TOU_PING, 5000));
        AppHost.until("encoder stopped", 5000, () -> !ScreenRecorderCtrl.getInstance().isIsstarted());
        // available() of 0 means the phone read every answer the PC sent on the control socket.
        assertEquals("the PC's answers read", 0, CastHost.phoneSocket("socketCtrl").getInputStream().available());
    }

    /**
     * CameraLiveUtil, which no screen uses yet, as its API is meant: frames in are encoded and sent,
     * then a long run of packets from its queue.
     */
    @Test
    public void cameraLiveUtilSends() throws Exception {
        host.linkedMain();
        int w = CameraUtils.PREVIEW_WIDTH;
        int h = CameraUtils.PREVIEW_HEIGHT;
        // The calls follow this order: construct, configureMedia, startCameraLive, then startMedia
        // before any frame is queued.
        CameraLiveUtil util = new CameraLiveUtil(w, h, 20);
        util.configureMedia(w, h, 20);
        util.startCameraLive();
        util.startMedia();
        for (int i = 0; i < 3; i++) {
            util.myuvQueue.put(new byte[w * h * 3 / 2]);
        }
        AppHost.until("encoded frames", 5000, () -> host.pc.videoFrames() >= 3);
        int frames = host.pc.videoFrames();
        // The send loop waits on this private semaphore, so each packet offered below is paired
        // with one release.
        Semaphore wake = ReflectionHelpers.getField(util, "mSendSemaphore");
        VideoFrameModel packet = new VideoFrameModel();
        packet.datas = CastHost.NAL;
        // 20000 offers of the same NAL-sized packet; offer gives up after 5 s instead of blocking,
        // so a sender that stopped taking packets fails with the packet's index.
        for (int i = 0; i < 20000; i++) {
            assertTrue("packet " + i + " taken", util.mH264Queue.offer(packet, 5, TimeUnit.SECONDS));
            wake.release();
        }
        AppHost.until("packets sent", 10000, () -> host.pc.videoFrames() >= frames + 20000);
        util.stopCameraLive();
    }

    /** The guide dialog opens full screen with its four images and captions; its button closes it. */
    @Test
    public void guideDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GuidenceDialog dialog = new GuidenceDialog(main, com.evdatec.screenrecoderlib.R.style.DialogStyle);
        dialog.show();
        assertTrue(dialog.isShowing());
        // Full screen is checked as a window width equal to the display's pixel width.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, dialog.getWindow().getAttributes().width);
        int[] images = {com.evdatec.screenrecoderlib.R.id.iv_guidence_one, com.evdatec.screenrecoderlib.R.id.iv_guidence_two,
                com.evdatec.screenrecoderlib.R.id.iv_guidence_three, com.evdatec.screenrecoderlib.R.id.iv_guidence_four};
        int[] captions = {com.evdatec.screenrecoderlib.R.id.txt_guidence_one, com.evdatec.screenrecoderlib.R.id.txt_guidence_two,
                com.evdatec.screenrecoderlib.R.id.txt_guidence_three, com.evdatec.screenrecoderlib.R.id.txt_guidence_four};
        for (int i = 0; i < 4; i++) {
            assertTrue(((ImageView) dialog.findViewById(images[i])).getDrawable() != null);
            assertFalse(((TextView) dialog.findViewById(captions[i])).getText().toString().isEmpty());
        }
        dialog.findViewById(com.evdatec.screenrecoderlib.R.id.btn_guidence_confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Android creates the window's surface when the screen shows. */
    static void showSurface(android.app.Activity activity) {
        SurfaceView view = activity.findViewById(R.id.camera_textureview);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric's fake holder never calls its callbacks by itself, so each callback
        // registered on it gets surfaceCreated with that same holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }
}
