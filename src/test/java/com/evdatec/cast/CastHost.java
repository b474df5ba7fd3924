/*
 * A JUnit rule for the cast tests: before starts the TeachingPc and installs Robolectric shadows
 * for Wi-Fi, the camera, the accelerometer, the microphone, the H.264 encoder and overlay
 * permission, and after tears all of that down. The tests are expected to call linkedMain first,
 * which scans a QR code pointing at the PC and waits for ISLINKED; startScreenCast then opens the
 * cast screen, grants capture and waits for frames. heldFrame and lastEncoderInput are shared with
 * the encoder callback thread, so a test can freeze a frame and see what the phone fed the
 * encoder. after resets the singletons and static state, because they would otherwise carry over
 * into the next test.
 */
package com.evdatec.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;

import com.evdatec.eduscreenshare2.MainActivity;
import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.eduscreenshare2.utils.CameraUtils;
import com.evdatec.eduscreenshare2.utils.SensorAccelerometer;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.activity.ScreenRecorderActivity;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.testing.AppHost;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import teachingpc.TeachingPc;

/** The host's part of the cast tests: the PC stand-in, the phone's devices, the link and the capture grant. */
public final class CastHost extends ExternalResource {
    TeachingPc pc;
    /**
     * ports[0] goes into the QR code as "port" and ports[1] as "heart".
     */
    int[] ports;
    Application app;
    /** The bytes each encoded frame of the stand-in encoder starts with: an H.264 start code. */
    static final byte[] NAL = {0, 0, 0, 1, 0x65};
    /**
     * Volatile because the encoder callback writes it on its own thread while the test reads it.
     */
    volatile byte[] lastEncoderInput;
    /** When set, the encoder holds its next frame, once lastEncoderInput is set, until the projection is stopped. */
    static volatile CountDownLatch heldFrame;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ports = TeachingPc.freePorts();
        File folder = Files.createTempDirectory("teaching-pc").toFile();
        pc = new TeachingPc(ports[0], ports[1], folder);
        pc.start();
        // The phone's devices, as Android has them: Wi-Fi, a back camera, an accelerometer,
        // a microphone (a 20 ms block per read), an H.264 encoder, overlay permission.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The quotes match how Android reports an SSID.
        shadowOf(wifi).setSSID("\"classroom\"");
        shadowOf(wifi).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Each read sleeps 20 ms and reports the full size as read, so audio arrives at about
        // real-time pace; an interrupt gives back 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        // The input buffer holds one NV21 preview frame (width × height × 3 / 2) and the output
        // buffer 64 bytes; each frame's output is just the 5 NAL bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                CameraUtils.PREVIEW_WIDTH * CameraUtils.PREVIEW_HEIGHT * 3 / 2, 64, (in, out) -> {
                    byte[] frame = new byte[in.remaining()];
                    in.get(frame);
                    lastEncoderInput = frame;
                    // Read once into a local, so a reset to null during the frame cannot make the
                    // await throw.
                    CountDownLatch held = heldFrame;
                    if (held != null) {
                        try {
                            held.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    out.put(NAL);
                }));
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** MainActivity linked to the PC through its QR code scan. */
    MainActivity linkedMain() {
        // setup runs the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creates the services MainActivity started, so SocketService registers itself before the
        // scan.
        AppHost.createStartedServices();
        main.findViewById(R.id.iv_scanner).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        String qr = "{\"ip\":\"127.0.0.1\",\"port\":" + ports[0] + ",\"equip\":\"PC\",\"heart\":" + ports[1] + "}";
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        // Fails after 5 s if the link never comes up.
        AppHost.until("link", 5000, () -> LibConstant.ISLINKED);
        return main;
    }

    /** A screen cast started with the cast button, its capture granted, frames flowing. */
    ScreenRecorderActivity startScreenCast(MainActivity main) {
        ScreenRecorderActivity screen = open(main, R.id.mainnew_touping_ll, ScreenRecorderActivity.class).get();
        answerCapture(screen, true);
        awaitScreenService();
        // Three frames counted by the PC show that capture, encoding and the video socket all
        // work.
        AppHost.until("frames", 5000, () -> pc.videoFrames() >= 3);
        return screen;
    }

    /** Taps the button of the screen and creates the activity it started. */
    <T extends Activity> ActivityController<T> open(Activity screen, int button, Class<T> type) {
        screen.findViewById(button).performClick();
        // setup creates and resumes the activity from the intent the click started.
        return Robolectric.buildActivity(type, started(type)).setup();
    }

    /** The next activity the app started, of the given class; null when there is none. */
    Intent started(Class<? extends Activity> type) {
        Intent intent;
        // Drains the started-activity queue; intents for other classes before the match are
        // consumed and lost.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Answers the screen-capture request of the activity as the system does: granted or refused. */
    static void answerCapture(Activity activity, boolean granted) {
        // Takes the next start-for-result from the activity, which is expected to be the capture
        // request.
        answerCapture(activity, shadowOf(activity).getNextStartedActivityForResult(), granted);
    }

    static void answerCapture(Activity activity, ShadowActivity.IntentForResult request, boolean granted) {
        Intent data = null;
        if (granted) {
            Binder token = new Binder();
            // A proxy stands in for the system projection: asBinder gives the token, boolean
            // methods true, int methods 0, and everything else null.
            IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                    IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                    (p, m, a) -> {
                        if (m.getName().equals("stop") && heldFrame != null) {
                            // the held frame comes out while the service stops
                            heldFrame.countDown();
                            // Keeps stop from returning for 100 ms after the frame is released.
                            Thread.sleep(100);
                        }
                        return m.getName().equals("asBinder") ? token
                                : m.getReturnType() == boolean.class ? Boolean.TRUE
                                : m.getReturnType() == int.class ? 0 : null;
                    });
            // Makes the token's local-interface lookup return the proxy, so in-process asInterface
            // gets it with no IPC.
            token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
            Bundle extras = new Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
            data = new Intent().putExtras(extras);
        }
        // A refusal sends RESULT_CANCELED with null data, as the system does.
        shadowOf(activity).receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The phone's socket in that SocketService field; null once closed. */
    static Socket phoneSocket(String field) {
        try {
            // field is a private name such as socketCtrl or socketVideo; a wrong name fails the
            // test with an AssertionError.
            Field f = SocketService.class.getDeclaredField(field);
            f.setAccessible(true);
            return (Socket) f.get(ScreenRecorderCtrl.getInstance().getSocketService());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the started ScreenRecorderService, as Android does once the app started it. */
    static void awaitScreenService() {
        // Services are created on each poll, since the app may start the screen service only after
        // capture is granted.
        AppHost.until("screen service", 5000, () -> {
            AppHost.createStartedServices();
            return ScreenRecorderCtrl.getInstance().getScreenService() != null;
        });
    }

    @Override
    protected void after() {
        try {
            // after cannot throw checked exceptions, so any failure is rethrown unchecked.
            close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void close() throws Exception {
        // let the heartbeat thread see its flag before its socket goes
        ScreenRecorderCtrl.getInstance().setSendHeartBeat(false);
        // A fixed wait rather than a join on the beat thread.
        Thread.sleep(1200);
        SocketService socketService = ScreenRecorderCtrl.getInstance().getSocketService();
        if (socketService != null) {
            socketService.CloseSocket();
            socketService.CloseHeartSocket();
        }
        if (ScreenRecorderCtrl.getInstance().getScreenService() != null) {
            ScreenRecorderCtrl.getInstance().getScreenService().stop();
        }
        pc.close();
        // Clears each singleton's static instance field, so the next test builds new ones; a class
        // without that field fails the teardown.
        for (Class<?> type : new Class<?>[]{ScreenRecorderCtrl.class, CameraUtils.class, SensorAccelerometer.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Static values survive between tests in the same JVM, so they are reset here by hand.
        LibConstant.ISLINKED = false;
        LibConstant.lastCameraShare = 0;
        ShadowAudioRecord.clearSource();
        heldFrame = null;
        ShadowMediaCodec.clearCodecs();
        ShadowCamera.clearCameraInfo();
    }
}
