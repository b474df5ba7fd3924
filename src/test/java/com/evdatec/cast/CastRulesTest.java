package com.evdatec.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdatec.eduscreenshare2.CameraRecorderActivity;
import com.evdatec.eduscreenshare2.MainActivity;
import com.evdatec.eduscreenshare2.rc.R;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The rules the casts rest on: wrong input, the PC's end, the service's stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCodec.class, AppHost.RealSleep.class})
public class CastRulesTest {
    @Rule
    public final CastHost host = new CastHost();

    @Test
    public void castNeedsLinkAndOverlayPermission() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_tou_ping).performClick();
        assertEquals(main.getString(R.string.scanner_to_connect), ShadowToast.getTextOfLatestToast());
        MainActivity linked = host.linkedMain();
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
        assertFalse(host.pc.awaitCommand(LibConstant.CMD_START_TOU_PING, 500));
        AppHost.createStartedServices();
        assertNull(ScreenRecorderCtrl.getInstance().getScreenService());
    }

    @Test
    public void pcEndStopsScreenCast() throws Exception {
        ScreenRecorderActivity screen = host.startScreenCast(host.linkedMain());
        ScreenRecorderService service = ScreenRecorderCtrl.getInstance().getScreenService();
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return camera.isFinishing();
        });
        assertFalse(ScreenRecorderCtrl.getInstance().isIsstarted());
    }

    /** Exit with the voice on: the service's stop ends the frames, the sound and the foreground. */
    @Test
    public void exitStopsFramesAndSound() throws Exception {
        MainActivity main = host.linkedMain();
        ScreenRecorderCtrl.getInstance().getSocketService().audio_boxchecked_set(true);
        ScreenRecorderActivity screen = host.startScreenCast(main);
        AppHost.until("sound", 5000, () -> host.pc.audioFrames() > 0);
        ScreenRecorderService service = ScreenRecorderCtrl.getInstance().getScreenService();
        screen.findViewById(com.evdatec.screenrecoderlib.R.id.tv_exit).performClick();
        assertTrue(host.pc.awaitCommand(LibConstant.CMD_END_TOU_PING, 5000));
        assertTrue(shadowOf(service).isForegroundStopped());
        Thread.sleep(300);
        int frames = host.pc.videoFrames();
        int sound = host.pc.audioFrames();
        Thread.sleep(300);
        assertEquals(frames, host.pc.videoFrames());
        assertEquals(sound, host.pc.audioFrames());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(screen.isFinishing());
    }
}
