package com.evdatec.eduscreenshare2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.screenrecoderlib.NormalPlayQueue;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.Thread.DecodeThread;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.testing.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import teachingpc.TeachingPc;

/** Showing the PC's screen, from MainActivity linked to the teaching-PC stand-in, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RealSleep.class, qualifiers = "w320dp-h470dp-mdpi")
public class LivePlayTest {
    private TeachingPc pc;
    /**
     * Two free ports from TeachingPc.freePorts; index 0 is the host port and index 1 the heartbeat
     * port.
     */
    private int[] ports;
    private MainActivity main;
    /**
     * Built in setUp; the mapping tests compare its noted list with the coordinates and key bytes
     * they expect.
     */
    private NotingSocketService socketService;
    /**
     * Kept by showPc so that surfaceGoneAndBackThenTheScreenDestroyed can take the screen through
     * pause, stop and destroy.
     */
    private ActivityController<LivePlayActivity> shown;
    /** What reaches the H.264 decoder, one unit per input buffer. */
    private final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());

    /** The app's SocketService, noting what the screen hands it for the PC's mouse and keys. */
    public static class NotingSocketService extends SocketService {
        /**
         * Mouse calls are noted as "cmd x,y" and key calls as Arrays.toString of the key bytes, in
         * call order; the list is synchronized because the test reads it while the app may still
         * be adding.
         */
        final List<String> noted = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void sendMouseCmd(byte[] x, byte[] y, int cmd) {
            // The floats print through String concatenation, so a click at PC pixel (400, 220) is
            // noted as the click code followed by " 400.0,220.0".
            noted.add(cmd + " " + toFloat(x) + "," + toFloat(y));
            super.sendMouseCmd(x, y, cmd);
        }

        @Override
        public void sendKeyCmd(byte[] keys) {
            noted.add(Arrays.toString(keys));
            super.sendKeyCmd(keys);
        }

        /**
         * Reads the first four bytes as a little-endian float; fewer than four bytes makes
         * getFloat throw BufferUnderflowException.
         */
        private static float toFloat(byte[] b) {
            return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Registers the AVC decoder with 4096-byte input and output buffers; every queued input
        // buffer is copied whole into decoded and echoed to the output, so decoded lists exactly
        // the units the app queued, in queue order. It is registered before any activity exists,
        // so the codec the app later creates by type resolves to it.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
            out.put(unit);
        }));
        ports = TeachingPc.freePorts();
        // Files the PC receives land in a fresh temporary directory, so pc.received() starts empty
        // in each test.
        pc = new TeachingPc(ports[0], ports[1], Files.createTempDirectory("pc").toFile());
        pc.start();
        // The controller is reached through getInstance, so its equipment and live-play state are
        // set here rather than assumed clean from a previous test.
        ScreenRecorderCtrl.getInstance().setEquip("");
        ScreenRecorderCtrl.getInstance().setLivePlay(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.createStartedServices();
        socketService = Robolectric.buildService(NotingSocketService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        ScreenRecorderCtrl ctrl = ScreenRecorderCtrl.getInstance();
        // Clearing the live-play and heartbeat flags first gives loops that check them the chance
        // to leave before their sockets are closed below.
        ctrl.setLivePlay(false);
        ctrl.setSendHeartBeat(false);
        // The live-play service is null in tests that never started showing, such as the file
        // test's cancelled half.
        if (ctrl.getLivePlayService() != null) {
            ctrl.getLivePlayService().stopServer();
        }
        // let the heartbeat thread see its flag before its socket goes
        Thread.sleep(1200);
        // The service sockets are closed only after the pause above, then the PC, then the shared
        // static flags go back to unlinked so the next test links from scratch.
        socketService.CloseSocket();
        socketService.CloseHeartSocket();
        pc.close();
        ctrl.setEquip("");
        ctrl.setConnected(false);
        LibConstant.ISLINKED = false;
        MainActivity.isConnected = false;
    }

    /** Links as MainActivity does once a QR code named the PC. */
    private void link() {
        ScreenRecorderCtrl ctrl = ScreenRecorderCtrl.getInstance();
        ctrl.setEquip("PC");
        ctrl.setHostAddress("127.0.0.1");
        ctrl.setHostPort(ports[0]);
        ctrl.setHeartPort(ports[1]);
        // linkToSocket runs on its own thread because it connects to the PC over the network; the
        // test then polls ISLINKED for up to 5 s and fails if it never turns true.
        new Thread(ctrl::linkToSocket).start();
        AppHost.until("link", 5000, () -> LibConstant.ISLINKED);
    }

    /**
     * Pops started intents off main's queue until one targets the given class; the intents skipped
     * on the way are consumed, and null comes back when the queue runs dry.
     */
    private Intent started(Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Opens the PC's screen from the linked main screen; Android hands the TextureView its surface. */
    private LivePlayActivity showPc() {
        link();
        // Tapping the screen-share entry only works once linked; it makes main start
        // LivePlayActivity, whose intent started() then fetches.
        main.findViewById(R.id.mainnew_tongping_ll).performClick();
        shown = Robolectric.buildActivity(LivePlayActivity.class, started(LivePlayActivity.class)).setup();
        LivePlayActivity live = shown.get();
        TextureView view = live.findViewById(R.id.textureView);
        // Robolectric creates no surface for a TextureView, so the listener is called by hand with
        // 320x470, the pixel size of the w320dp-h470dp mdpi screen in @Config, where one dp is one
        // pixel.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        return live;
    }

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same uptime and the meta state is 0, so every event
        // looks like a fresh, unmodified touch.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private List<Integer> mouseAndKeys() {
        // Keeps codes at or above CMD_KEY; the assertion in touchesAndKeysReachThePc needs the
        // mouse codes and CMD_KEY to fall in this range and CMD_START_TONG_PING, which showPc
        // causes, to fall below it.
        return pc.commands().stream().filter(c -> c >= LibConstant.CMD_KEY).collect(Collectors.toList());
    }

    @Test
    public void showsThePcScreen() throws Exception {
        showPc();
        assertTrue(pc.awaitCommand(LibConstant.CMD_START_TONG_PING, 5000));
        // The decoder count is polled because units arrive from the PC on another thread; the
        // fifth one is then compared byte for byte.
        AppHost.until("the PC's frames in the decoder", 5000, () -> decoded.size() >= 5);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 4, 0x11, 0x22}, decoded.get(4));
    }

    @Test
    public void touchesAndKeysReachThePc() {
        LivePlayActivity live = showPc();
        touch(live, MotionEvent.ACTION_DOWN, 100, 150);
        touch(live, MotionEvent.ACTION_MOVE, 200, 250);
        touch(live, MotionEvent.ACTION_UP, 200, 250);
        // The second tap lands 5 px from where the first gesture was released, and a key release
        // follows; the PC must log exactly the seven codes below, in this order.
        touch(live, MotionEvent.ACTION_DOWN, 205, 255);
        touch(live, MotionEvent.ACTION_UP, 205, 255);
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        AppHost.until("mouse and key commands", 5000, () -> mouseAndKeys().size() >= 7);
        assertEquals(Arrays.asList(LibConstant.CMD_PC_PULL_DOWN, LibConstant.CMD_PC_MOUSE_MOVE, LibConstant.CMD_PC_CLICK,
                LibConstant.CMD_PC_PULL_DOWN, LibConstant.CMD_PC_CLICK, LibConstant.CMD_PC_PULL_UP, LibConstant.CMD_KEY), mouseAndKeys());
    }

    @Test
    public void floatingMenu() throws Exception {
        LivePlayActivity live = showPc();
        View plus = live.findViewById(R.id.iv_plus);
        View exit = live.findViewById(R.id.iv_exit);
        View keyboard = live.findViewById(R.id.iv_keyboard);
        int[] at = new int[2];
        // The plus button's position in the window plus half its size gives the point the tap
        // lands on, so the touch goes through the activity's dispatch rather than performClick.
        plus.getLocationInWindow(at);
        Runnable tapPlus = () -> {
            touch(live, MotionEvent.ACTION_DOWN, at[0] + plus.getWidth() / 2f, at[1] + plus.getHeight() / 2f);
            touch(live, MotionEvent.ACTION_UP, at[0] + plus.getWidth() / 2f, at[1] + plus.getHeight() / 2f);
            // Idles the main looper for 400 ms of its clock so work the tap posts with a delay has
            // run before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        };
        tapPlus.run();
        // Menu state through the test: the first tap opens it, the third closes it to INVISIBLE,
        // the fourth opens it again so exit can be clicked.
        assertEquals(View.VISIBLE, exit.getVisibility());
        ShadowInputMethodManager imm = shadowOf((InputMethodManager) live.getSystemService(Context.INPUT_METHOD_SERVICE));
        keyboard.performClick();
        // Each click on the keyboard button flips the soft keyboard, shown then hidden, as the
        // input method shadow reports.
        assertTrue(imm.isSoftInputVisible());
        keyboard.performClick();
        assertFalse(imm.isSoftInputVisible());
        live.findViewById(R.id.iv_right).performClick();
        // The right-button item must make the PC log CMD_PC_LONG_PRESS within 3 s.
        assertTrue(pc.awaitCommand(LibConstant.CMD_PC_LONG_PRESS, 3000));
        tapPlus.run();
        assertEquals(View.INVISIBLE, exit.getVisibility());
        tapPlus.run();
        exit.performClick();
        // Exit must both tell the PC the showing ended and finish the screen.
        assertTrue(pc.awaitCommand(LibConstant.CMD_END_TONG_PING, 3000));
        assertTrue(live.isFinishing());
    }

    @Test
    public void thePcEndsTheShowing() throws Exception {
        LivePlayActivity live = showPc();
        AppHost.until("the PC's frames in the decoder", 5000, () -> decoded.size() >= 5);
        // The end command comes from the PC this time; the screen must finish and the controller
        // must leave live play.
        pc.sendCommand(LibConstant.CMD_END_TONG_PING);
        AppHost.until("the screen closes", 5000, live::isFinishing);
        assertFalse(ScreenRecorderCtrl.getInstance().isLivePlay());
        // A frame sent after the end must never reach the decoder: after 500 ms the count is still
        // the 5 seen before.
        pc.streamFrame(new byte[]{0, 0, 0, 1, 0x65, 9}, System.currentTimeMillis());
        Thread.sleep(500);
        assertEquals(5, decoded.size());
    }

    @Test
    public void sendsAFileThenShowsThePc() throws Exception {
        link();
        main.findViewById(R.id.mainnew_uploadfile_ll).performClick();
        FileActivity cancelled = Robolectric.buildActivity(FileActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // The FileActivity's picker answers RESULT_CANCELED; the screen must finish without
        // reporting RESULT_OK to main.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(cancelled).getResultCode());

        // the picker answers with a content:// URI, here one of the app's own FileProvider
        byte[] bytes = new byte[10000];
        // A fixed seed makes the 10000 bytes the same on every run; the PC's copy is compared with
        // them byte for byte.
        new java.util.Random(4).nextBytes(bytes);
        File file = new File(main.getFilesDir(), "lesson.pdf");
        Files.write(file.toPath(), bytes);
        // The authority has to match the FileProvider the app declares, or getUriForFile throws
        // IllegalArgumentException.
        Uri picked = FileProvider.getUriForFile(main, "com.evdatec.eduscreenshare2.rc.provider", file);
        main.findViewById(R.id.mainnew_uploadfile_ll).performClick();
        ShadowActivity.IntentForResult upload = shadowOf(main).getNextStartedActivityForResult();
        FileActivity files = Robolectric.buildActivity(FileActivity.class, upload.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker's answer carries the content URI as the intent's data, as a real picker would
        // hand it back.
        shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.until("the file sent", 5000, files::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        AppHost.until("the file at the PC", 5000, () -> pc.received().size() == 1);
        assertEquals("lesson.pdf", pc.received().get(0).getName());
        assertArrayEquals(bytes, Files.readAllBytes(pc.received().get(0).toPath()));
        // The file must go once, so exactly one CMD_SEND_FILE is logged however the send is
        // carried out.
        assertEquals(1, Collections.frequency(pc.commands(), LibConstant.CMD_SEND_FILE));

        // Main then gets RESULT_OK for its upload request and must go on to start LivePlayActivity
        // and begin showing.
        shadowOf(main).receiveResult(upload.intent, Activity.RESULT_OK, null);
        assertTrue(started(LivePlayActivity.class) != null);
        assertTrue(pc.awaitCommand(LibConstant.CMD_START_TONG_PING, 5000));
    }

    @Test
    public void framesAreSplitIntoUnitsAndLateOnesDropped() {
        showPc();
        AppHost.until("the PC's own frames", 5000, () -> decoded.size() >= 5);
        long now = System.currentTimeMillis();
        // A frame stamped 2000 ms old must be dropped and one 300 ms old kept; the kept one holds
        // two start-code units, so decoded grows from 5 to 7 with the late frame absent and the
        // fresh one split at its second 0,0,0,1.
        pc.streamFrame(new byte[]{0, 0, 0, 1, 0x41, 1}, now - 2000);
        pc.streamFrame(new byte[]{0, 0, 0, 1, 0x67, 2, 0, 0, 0, 1, 0x68, 3}, now - 300);
        AppHost.until("the fresh frame's two units", 5000, () -> decoded.size() >= 7);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 2}, decoded.get(5));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, 3}, decoded.get(6));
    }

    @Test
    public void touchesMapOntoThePcScreen() {
        // the PC's screen, 1280x720, as its decoder reports it, on a 320x470 phone: 4 PC pixels to
        // one, bars of 145 above and below the picture
        LibConstant.width = 1280;
        LibConstant.height = 720;
        LivePlayActivity live = showPc();
        AppHost.until("the decoder's size", 5000, () -> decoded.size() >= 2);
        touch(live, MotionEvent.ACTION_DOWN, 100, 200);
        touch(live, MotionEvent.ACTION_UP, 100, 200);
        // Only the notes from the service are compared here, so the exact floats sent for a tap
        // are checked, not just the codes.
        assertEquals(Arrays.asList(LibConstant.CMD_PC_PULL_DOWN + " 400.0,220.0", LibConstant.CMD_PC_CLICK + " 400.0,220.0"),
                socketService.noted);
        // the picture keeps the PC's proportions, also once the decoder reports the PC's screen
        // turned to 720x1280, as (height, width)
        TextureView view = live.findViewById(R.id.textureView);
        // Each frame update recomputes the view's transform; shownRatio measures the shown picture
        // as 1280/720, about 1.78.
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(null);
        assertEquals(1280f / 720, shownRatio(view), 0.01f);
        // Passing the PC's screen as height 1280 and width 720 turns the picture upright, so the
        // shown ratio becomes 720/1280 = 0.5625.
        live.setWindowOrientation(1280, 720);
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(null);
        assertEquals(720f / 1280, shownRatio(view), 0.01f);
    }

    @Test
    public void keysMapToWhatThePcTypes() {
        LivePlayActivity live = showPc();
        int[] keys = {KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_A};
        // Every key is pressed and released; the expected list holds one note per key, so each key
        // gives one send on one of its two events.
        for (int key : keys) {
            live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Delete, Enter, forward delete, space and A are sent as two bytes, their character code
        // then 0, while the arrows are sent as the bytes of the strings {LEFT} and {RIGHT}.
        assertEquals(Arrays.asList("[8, 0]", "[13, 0]", "[127, 0]", "[32, 0]", Arrays.toString("{LEFT}".getBytes()),
                Arrays.toString("{RIGHT}".getBytes()), "[97, 0]"), socketService.noted);
    }

    private static long decodeThreads() {
        // Counts live threads named exactly DecodeThread, so it relies on the decoder thread
        // carrying that name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("DecodeThread")).count();
    }

    @Test
    public void surfaceGoneAndBackThenTheScreenDestroyed() {
        LivePlayActivity live = showPc();
        AppHost.until("the PC's frames in the decoder", 5000, () -> decoded.size() >= 5);
        TextureView.SurfaceTextureListener surface = ((TextureView) live.findViewById(R.id.textureView)).getSurfaceTextureListener();
        // the app goes to the background: its decoder ends with the surface, and one comes back with it
        surface.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        // Losing the surface must end the decoder thread, and a new surface must start exactly one
        // again.
        assertEquals(0, decodeThreads());
        surface.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        assertEquals(1, decodeThreads());
        pc.streamFrame(new byte[]{0, 0, 0, 1, 0x65, 9}, System.currentTimeMillis());
        // The next frame must reach the decoder started with the new surface, making the count
        // exactly 6.
        AppHost.until("the frame in the new decoder", 5000, () -> decoded.size() == 6);
        // closed by other means than its own (e.g. a lost link): nothing of it stays at work or held
        shown.pause().stop().destroy();
        assertEquals(0, decodeThreads());
        assertNull(ScreenRecorderCtrl.getInstance().getExceptionDetailsListener());
    }

    @Test
    public void everyPictureReadyIsReleased() throws Exception {
        // The shared queue is stopped first, and then the test feeds it and drives a DecodeThread
        // by hand with no surface and no activity.
        NormalPlayQueue.getInstance().stop();
        MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), null, null, 0);
        codec.start();
        ScreenRecorderCtrl.getInstance().setLivePlay(true);
        DecodeThread decoder = new DecodeThread(codec, null);
        decoder.start();
        // Twelve bytes holding two start-code units go in as one piece; both must reach the codec
        // as separate inputs.
        NormalPlayQueue.getInstance().putByte(new byte[]{0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x65, 2}, 0, 12);
        AppHost.until("both units in the decoder", 5000, () -> decoded.size() == 2);
        // Clearing the live-play flag ends the thread's loop, so join returns.
        ScreenRecorderCtrl.getInstance().setLivePlay(false);
        decoder.join();
        // the format change took no picture's turn: none is left in the codec
        assertEquals(MediaCodec.INFO_TRY_AGAIN_LATER, codec.dequeueOutputBuffer(new MediaCodec.BufferInfo(), 0));
    }

    /** Width over height of the picture on the 320x470 screen. */
    private static float shownRatio(TextureView view) {
        // The whole 320x470 view rectangle is mapped through the view's transform matrix; the
        // width over height of the result is the shape the picture is shown with.
        RectF picture = new RectF(0, 0, 320, 470);
        view.getTransform(null).mapRect(picture);
        return picture.width() / picture.height();
    }

    @Test
    public void menuStacksOnPlusAfterASlowFirstLayout() throws Exception {
        link();
        main.findViewById(R.id.mainnew_tongping_ll).performClick();
        // a busy phone lays the screen out only 400 ms after creating it
        ActivityController<LivePlayActivity> slow = Robolectric.buildActivity(LivePlayActivity.class, started(LivePlayActivity.class)).create();
        Thread.sleep(400);
        LivePlayActivity live = slow.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Once laid out, the exit button must share the plus button's x position exactly, with
        // tolerance 0.
        assertEquals(live.findViewById(R.id.iv_plus).getX(), live.findViewById(R.id.iv_exit).getX(), 0);
    }

    private interface PcSide {
        /**
         * One action by the PC on its video socket; it may throw, and the throw fails the test.
         */
        void act(Socket video) throws Exception;
    }

    /** What the PC does to its video connection ends the showing, as a broken stream does. */
    private void showingEndsWhen(PcSide pcSide) throws Exception {
        LivePlayActivity live = showPc();
        AppHost.until("the PC's frames in the decoder", 5000, () -> decoded.size() >= 5);
        Field video = TeachingPc.class.getDeclaredField("video");
        video.setAccessible(true);
        pcSide.act((Socket) video.get(pc));
        // The screen gets 6 s to notice the broken stream and finish; live play must be off and no
        // new unit may have reached the decoder.
        AppHost.until("the screen closes", 6000, live::isFinishing);
        assertFalse(ScreenRecorderCtrl.getInstance().isLivePlay());
        assertEquals(5, decoded.size());
    }

    @Test
    public void thePcClosingTheVideoEndsTheShowing() throws Exception {
        // A plain close ends the stream cleanly from the PC's side.
        showingEndsWhen(Socket::close);
    }

    @Test
    public void aResetVideoEndsTheShowing() throws Exception {
        showingEndsWhen(video -> {
            // SO_LINGER on with a timeout of 0 makes close reset the TCP connection instead of
            // ending it normally.
            video.setSoLinger(true, 0);
            video.close();
        });
    }

    /**
     * The length bytes come low byte first, so 6,0,0,0 is 6, and the six bytes that follow are all
     * the stream ever sends.
     */
    @Test
    public void aFrameWithoutItsTimeEndsTheShowing() throws Exception {
        // a length of 6 leaves no room for the 8-byte time
        showingEndsWhen(video -> video.getOutputStream().write(new byte[]{6, 0, 0, 0, 0, 0, 0, 1, 0x65, 7}));
    }

    @Test
    public void aFrameStalledPartwayEndsTheShowing() throws Exception {
        long now = System.currentTimeMillis();
        showingEndsWhen(video -> {
            // length 14, time, 2 of the 6 bytes; one more byte over 2 s later
            OutputStream out = video.getOutputStream();
            // Layout: 14,0,0,0 is the length, 8 for the time plus 6 of frame; the time is written
            // low byte first, and as a current time in milliseconds fits in 48 bits, its two high
            // bytes are the first two zeros; the last two zeros are the first 2 frame bytes.
            out.write(new byte[]{14, 0, 0, 0, (byte) now, (byte) (now >> 8), (byte) (now >> 16), (byte) (now >> 24),
                    (byte) (now >> 32), (byte) (now >> 40), 0, 0, 0, 0});
            // The pause of 2.1 s is just over the 2 s this test expects the app to wait for the
            // rest of a frame.
            Thread.sleep(2100);
            out.write(0);
        });
    }
}
