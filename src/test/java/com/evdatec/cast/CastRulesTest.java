/*
 * Robolectric tests of the rules around casting. No cast starts without a link or the overlay
 * permission, and nothing starts when capture is refused or the encoder refuses the size. The PC's
 * end command closes a screen or camera cast, and a camera cast outlives its screen for identity
 * 0. Nothing is sent after exit, and a stray PC command leaves stop and the next cast working.
 * Each test starts from the CastHost rule's linked MainActivity and judges by the PC's counters
 * and commands, the ScreenRecorderCtrl singleton and whether the activities are finishing.
 */
package com.evdatec.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.evdatec.eduscreenshare2.CameraLive2Activity;
import com.evdatec.eduscreenshare2.CameraRecorderActivity;
import com.evdatec.eduscreenshare2.MainActivity;
import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.eduscreenshare2.utils.CameraLiveUtil;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.activity.ScreenRecorderActivity;
import com.evdatec.screenrecoderlib.service.ScreenRecorderService;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.testing.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** The rules the casts rest on: wrong input, the PC's end, the service's stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCodec.class, AppHost.RealSleep.class})
public class CastRulesTest {
    // A new CastHost per test, since JUnit builds a new instance for each test method.
    @Rule
    public final CastHost host = new CastHost();

    @Test
    public void castNeedsLinkAndOverlayPermission() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any link, the cast button only shows scanner_to_connect.
        main.findViewById(R.id.tv_tou_ping).performClick();
        assertEquals(main.getString(R.string.scanner_to_connect), ShadowToast.getTextOfLatestToast());
        MainActivity linked = host.linkedMain();
        // With the overlay permission withdrawn, both cast buttons are tapped, and neither may
        // start its screen.
        ShadowSettings.setCanDrawOverlays(false);
        linked.findViewById(R.id.mainnew_ydzt_ll).performClick();
        assertEquals(main.getString(R.string.nooverlaypermission), ShadowToast.getTextOfLatestToast());
        linked.findViewById(R.id.tv_tou_ping).performClick();
        assertNull(host.started(ScreenRecorderActivity.class));
        assertNull(host.started(CameraRecorderActivity.class));
    }

    @Test
    public void refusedCaptureStartsNothing() throws Exception {
        MainActivity main = host.linkedMain();
        ScreenRecorderActivity screen = host.open(main, R.id.mainnew_touping_ll, ScreenRecorderActivity.class).get();
        CastHost.answerCapture(screen, false);
        // Waits only 500 ms because nothing should come; a start command here would mean the
        // refused capture still cast.
        assertFalse(host.pc.awaitCommand(LibConstant.CMD_START_TOU_PING, 500));
        // Creates any started service, so one started despite the refusal would show in
        // getScreenService.
        AppHost.createStartedServices();
        assertNull(ScreenRecorderCtrl.getInstance().getScreenService());
    }

    @Test
    public void pcEndStopsScreenCast() throws Exception {
        ScreenRecorderActivity screen = host.startScreenCast(host.linkedMain());
        ScreenRecorderService service = ScreenRecorderCtrl.getInstance().getScreenService();
        // The PC's end command alone, with no tap on the phone, must close the screen and have the
        // service stop itself.
        host.pc.sendCommand(LibConstant.CMD_END_TOU_PING);
        AppHost.until("screen closed", 5000, screen::isFinishing);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ScreenRecorderCtrl.getInstance().isIsstarted());
    }

    @Test
    public void pcEndClosesCameraCast() throws Exception {
        MainActivity main = host.linkedMain();
        CameraRecorderActivity camera = host.open(main, R.id.mainnew_ydzt_ll, CameraRecorderActivity.class).get();
        CastHost.answerCapture(camera, true);
        CastHost.awaitScreenService();
        host.pc.sendCommand(LibConstant.CMD_END_TOU_PING);
        AppHost.until("camera screen closed", 5000, () -> {
            // Each poll also runs 100 ms of the main looper, since the closing is posted there and
            // nothing else here advances it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return camera.isFinishing();
        });
        assertFalse(ScreenRecorderCtrl.getInstance().isIsstarted());
    }

    /** Identity 0: the camera screen closes itself once the cast has started, and the cast goes on. */
    @Test
    public void identityZeroCameraCastGoesOn() throws Exception {
        MainActivity main = host.linkedMain();
        // USER_IDENTITY is static; with 0 set before the screen opens, the camera screen finishes
        // itself once the cast starts.
        LibConstant.USER_IDENTITY = 0;
        ActivityController<CameraRecorderActivity> camera = host.open(main, R.id.mainnew_ydzt_ll,
                CameraRecorderActivity.class);
        CastHost.answerCapture(camera.get(), true);
        CastHost.awaitScreenService();
        AppHost.until("camera screen closed", 5000, camera.get()::isFinishing);
        camera.pause().stop();
        // Set back to 1 once the screen is gone, so the value does not carry into later tests.
        LibConstant.USER_IDENTITY = 1;
        // No end command within 500 ms, and then three more frames, show the cast kept running
        // after its screen closed.
        assertFalse(host.pc.awaitCommand(LibConstant.CMD_END_TOU_PING, 500));
        int frames = host.pc.videoFrames();
        AppHost.until("frames go on", 5000, () -> host.pc.videoFrames() >= frames + 3);
    }

    /** An encoder that refuses the size: neither the live camera's record button nor CameraLiveUtil starts. */
    @Test
    public void encoderRefusingSizeStartsNothing() throws Exception {
        host.linkedMain();
        // Registers a 64×64 AVC encoder whose configure throws IllegalArgumentException, as a
        // device refusing the size would.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("unsupported size");
                    }
                }));
        CameraLive2Activity live = Robolectric.buildActivity(CameraLive2Activity.class).setup().get();
        CastJobsTest.showSurface(live);
        live.findViewById(R.id.camera_control).performClick();
        assertFalse(ScreenRecorderCtrl.getInstance().isIsstarted());
        // The same 64×64 size given to CameraLiveUtil; startCameraLive must also leave the
        // recorder unstarted.
        CameraLiveUtil util = new CameraLiveUtil(64, 64, 20);
        util.configureMedia(64, 64, 20);
        util.startCameraLive();
        assertFalse(ScreenRecorderCtrl.getInstance().isIsstarted());
    }

    /** Exit: once the service's stop has returned, not even the frame the encoder was giving goes out. */
    @Test
    public void exitSendsNothingMore() throws Exception {
        ScreenRecorderActivity screen = host.startScreenCast(host.linkedMain());
        // Cleared so the wait below sees only a buffer given to the encoder after this point.
        host.lastEncoderInput = null;
        CastHost.heldFrame = new CountDownLatch(1);
        AppHost.until("a frame held", 5000, () -> host.lastEncoderInput != null);
        // Lets frames already on their way reach the PC before the count is taken.
        Thread.sleep(200);
        int frames = host.pc.videoFrames();
        screen.findViewById(com.evdatec.screenrecoderlib.R.id.tv_exit).performClick();
        assertTrue(host.pc.awaitCommand(LibConstant.CMD_END_TOU_PING, 5000));
        AppHost.until("video socket closed", 5000, () -> CastHost.phoneSocket("socketVideo") == null);
        // Once the video socket is closed, 300 ms more must bring no frame, not even the held one.
        Thread.sleep(300);
        assertEquals("frames after the stop", frames, host.pc.videoFrames());
        assertNull(CastHost.phoneSocket("socketVideo"));
    }

    /** A command of the PC's that is not the cast's end, during a cast: the stop and the next cast still work. */
    @Test
    public void otherCommandDuringCast() throws Exception {
        MainActivity main = host.linkedMain();
        ScreenRecorderActivity screen = host.startScreenCast(main);
        ScreenRecorderService first = ScreenRecorderCtrl.getInstance().getScreenService();
        // CMD_IMAGE_EXIT is a PC command other than the cast's end; 300 ms gives the phone time to
        // handle it.
        host.pc.sendCommand(LibConstant.CMD_IMAGE_EXIT);
        Thread.sleep(300);
        screen.findViewById(com.evdatec.screenrecoderlib.R.id.tv_stop).performClick();
        AppHost.until("first cast's socket closed", 5000, () -> CastHost.phoneSocket("socketVideo") == null);

        ScreenRecorderActivity second = host.open(main, R.id.mainnew_touping_ll, ScreenRecorderActivity.class).get();
        CastHost.answerCapture(second, true);
        // Each poll creates the started services, so the second cast's service appears; the wait
        // ends once it is a different object from the first.
        AppHost.until("second cast", 5000, () -> {
            AppHost.createStartedServices();
            return ScreenRecorderCtrl.getInstance().getScreenService() != first;
        });
        int frames = host.pc.videoFrames();
        AppHost.until("second cast's frames", 5000, () -> host.pc.videoFrames() >= frames + 3);
        second.findViewById(com.evdatec.screenrecoderlib.R.id.tv_stop).performClick();
        AppHost.until("second cast's socket closed", 5000, () -> CastHost.phoneSocket("socketVideo") == null);
    }
}
