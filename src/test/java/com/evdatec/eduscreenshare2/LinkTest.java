/*
 * Robolectric tests of linking MainActivity to a TeachingPc server on loopback: QR codes right and
 * wrong, joining the Wi-Fi a code names, and finding the PC by a discovery datagram. They also
 * cover disconnecting and relinking, losing the PC's heartbeat answers, and the exit and Wi-Fi
 * notice buttons. setUp clears the static link state, starts a PC on two free ports, reports Wi-Fi
 * as connected and builds MainActivity. scan hands a result back as the scanner screen would, and
 * awaitConnected or awaitScanState poll the screen's texts until the link state shows. tearDown
 * stops the heartbeat, closes the phone's sockets, then the PC.
 */
package com.evdatec.eduscreenshare2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.screenrecoderlib.view.LinkRequestDialog;
import com.evdatec.testing.AppHost;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;

import teachingpc.TeachingPc;

/**
 * Linking, each case from MainActivity against the teaching-PC stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RealSleep.class)
public class LinkTest {
    /**
     * The PC server, taking commands on ports[0] and heartbeats on ports[1].
     */
    private TeachingPc pc;
    /**
     * qr writes these two ports into each code, so replacing them makes later codes point where no
     * PC listens.
     */
    private int[] ports;
    private MainActivity main;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        // LibConstant's link fields, MainActivity.isConnected and the ScreenRecorderCtrl singleton
        // are static, so each is reset to unlinked values before every test.
        LibConstant.HOST_ADDRESS = LibConstant.HOST_LOCAL_ADDRESS = LibConstant.HOST_WAN_ADDRESS = "";
        LibConstant.ISLINKED = LibConstant.HASWAN_ADDRESS = LibConstant.isMainStop = false;
        LibConstant.isScreenOFF_HeartBreaked = false;
        LibConstant.HOST_PORT = LibConstant.HOST_PORT_HEART = 0;
        ScreenRecorderCtrl ctrl = ScreenRecorderCtrl.getInstance();
        ctrl.setConnected(false);
        ctrl.setIsstarted(false);
        ctrl.setEquip("");
        ctrl.setConnected_wifi(null);
        ctrl.setmDevice_List(new ArrayList<>());
        MainActivity.isConnected = false;
        ports = TeachingPc.freePorts();
        pc = new TeachingPc(ports[0], ports[1], Files.createTempDirectory("pc").toFile());
        pc.start();
        // Wi-Fi is turned on and reported as connected to Classroom, network id 1, before
        // MainActivity is built.
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        onWifi("Classroom", 1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creates the services MainActivity started while being built, so its socket service
        // exists for the tests and for tearDown.
        AppHost.createStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        // let the heartbeat thread see its flag before its socket goes
        ScreenRecorderCtrl.getInstance().setSendHeartBeat(false);
        Thread.sleep(1200);
        SocketService service = ScreenRecorderCtrl.getInstance().getSocketService();
        service.CloseSocket();
        service.CloseHeartSocket();
        pc.close();
    }

    private void onWifi(String ssid, int networkId) {
        // A Robolectric WifiInfo given the SSID and network id, then set as the connection the
        // WifiManager reports.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private String qr(String equip, String extra) {
        return "{\"ip\":\"127.0.0.1\",\"port\":" + ports[0] + ",\"equip\":\"" + equip + "\",\"heart\":" + ports[1] + extra + "}";
    }

    /** Taps scan and answers the scanner as zxing's CaptureActivity does; null = cancelled. */
    private void scan(String contents) {
        main.findViewById(R.id.iv_scanner).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The tap must start zxing's CaptureActivity for a result, with IntentIntegrator's request
        // code.
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.getComponent().getClassName());
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", contents);
        // The result goes back for the started intent: RESULT_CANCELED when contents is null,
        // otherwise RESULT_OK with the text as SCAN_RESULT.
        shadowOf(main).receiveResult(started.intent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void awaitConnected(String equip) {
        // The info text must read the connetdevice string followed by the equip name, within 8 s.
        AppHost.until("connected state", 8000, () -> text(R.id.tv_info).equals(main.getString(R.string.connetdevice) + equip));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainnew_control_ll).getVisibility());
        assertEquals(main.getString(R.string.connect_break), text(R.id.tv_connect_statues));
        assertTrue(LibConstant.ISLINKED);
    }

    private void awaitScanState() {
        // Up to 15 s, the longest wait here; lostPc relies on it while its heartbeats go
        // unanswered.
        AppHost.until("scan state", 15000, () -> main.getString(R.string.scan_login).equals(text(R.id.tv_connect_statues)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainnew_scan_ll).getVisibility());
        assertFalse(LibConstant.ISLINKED);
    }

    private void toast(int id) {
        try {
            // On failure the message also carries the latest toast and the PC's commands.
            AppHost.until("toast " + main.getString(id), 8000, () -> main.getString(id).equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", latest: " + ShadowToast.getTextOfLatestToast() + ", " + pc.commands());
        }
    }

    @Test
    public void startsAskOnceAndBuildTheScreen() {
        // the user allows all the dialog offers: Android gives no app a system-only permission,
        // nor background location from this dialog
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        for (String permission : asked.requestedPermissions) {
            if (!permission.equals(Manifest.permission.CAPTURE_AUDIO_OUTPUT) && !permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
        }
        // With the grants in place, checkPermission must ask nothing new, so the last request
        // stays the same object.
        main.checkPermission();
        assertSame(asked, shadowOf(main).getLastRequestedPermission());

        // started by a plain intent into a task where it is not the root, with no link
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class, new Intent());
        // Set before setup, so onCreate already sees an activity that is not the task root.
        shadowOf(other.get()).setIsTaskRoot(false);
        MainActivity second = other.setup().get();
        assertEquals(main.getString(R.string.scan_login), ((TextView) second.findViewById(R.id.tv_connect_statues)).getText().toString());
        // This second instance stays unlinked and asks for no permission at all.
        assertNull(shadowOf(second).getLastRequestedPermission());
        other.destroy();
    }

    @Test
    public void qrCodeLinks() throws Exception {
        // This code also carries a wanip, and the take-photo row is checked as visible.
        scan(qr("PC-1", ",\"wanip\":\"127.0.0.1\""));
        awaitConnected("PC-1");
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainnew_takephoto_ll).getVisibility());
        // A screen-size command must arrive within 3 s, and CMD_LINK must be the first command the
        // PC got.
        assertTrue(pc.awaitCommand(LibConstant.CMD_SCREEN_SIZE, 3000));
        assertEquals(LibConstant.CMD_LINK, (int) pc.commands().get(0));
        AppHost.until("heartbeats", 5000, () -> pc.heartbeats() >= 2);
    }

    @Test
    public void wrongCodes() throws Exception {
        // Each bad code gives its own toast. Text that isn't JSON gives data_error, JSON with only
        // an ip gives errorscan, and a cancelled scan gives scanner_failed.
        scan("not json");
        toast(R.string.data_error);
        scan("{\"ip\":\"127.0.0.1\"}");
        toast(R.string.errorscan);
        scan(null);
        toast(R.string.scanner_failed);
        // Fresh free ports, where no PC listens, so this well-formed code fails with connect_fail
        // and leaves ISLINKED false.
        ports = TeachingPc.freePorts();
        scan(qr("PC-1", ""));
        toast(R.string.connect_fail);
        assertFalse(LibConstant.ISLINKED);
    }

    @Test
    public void joinsTheWifiOfTheCode() throws Exception {
        // The phone is on no known network, so this code, which names Wi-Fi networks, makes the
        // app join one first.
        onWifi("<unknown ssid>", -1);
        // Cleared so the toast read below can only come from this scan.
        ShadowToast.reset();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        int callbacks = shadowOf(cm).getNetworkCallbacks().size();
        scan(qr("PC-2", ",\"ssid_5G\":\"Room-5G\",\"ssid_5G_key\":\"k5\",\"ssid_2G\":\"Room\",\"ssid_2G_key\":\"k2\""));
        assertEquals(main.getString(R.string.reconnect_wifi), ShadowToast.getTextOfLatestToast());
        // One more network callback is registered, and the PC gets nothing until the network is
        // joined.
        assertEquals(callbacks + 1, shadowOf(cm).getNetworkCallbacks().size());
        assertTrue(pc.commands().isEmpty());

        // Android joins the network asked for and tells the app
        onWifi("Room-5G", 7);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A NETWORK_STATE_CHANGED broadcast with a connected Wi-Fi NetworkInfo, then 700 ms of the
        // main looper for the work the app posts there.
        main.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        awaitConnected("PC-2");
        // This code has no wanip, and the take-photo row stays hidden, unlike in qrCodeLinks.
        assertEquals(View.GONE, main.findViewById(R.id.mainnew_takephoto_ll).getVisibility());
        assertTrue(pc.awaitCommand(LibConstant.CMD_LINK, 3000));
    }

    @Test
    public void searchFindsThePc() throws Exception {
        main.findViewById(R.id.tv_search_device).performClick();
        AppHost.until("device list", 8000, () -> {
            try {
                // The datagram to port 12350 is sent again on every poll until the device dialog
                // shows, so the test does not hinge on when the app starts listening.
                pc.sendDiscovery(12350, "PC-3");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return ShadowDialog.getLatestDialog() instanceof LinkRequestDialog;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.DeviceListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("PC-3", ((TextView) row).getText().toString());
        // Picking the row closes the dialog and links with the ports the datagram carried, so the
        // heartbeat port must equal ports[1].
        list.performItemClick(row, 0, 0);
        assertFalse(dialog.isShowing());
        awaitConnected("PC-3");
        assertEquals(ports[1], LibConstant.HOST_PORT_HEART);
    }

    @Test
    public void datagramNotJson() throws Exception {
        main.findViewById(R.id.mainnew_search_tv).performClick();
        AppHost.until("no devices", 8000, () -> {
            try {
                // A datagram that is not JSON yields the nodevices toast instead of a device list.
                pc.sendDatagram(12350, "hello".getBytes());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return main.getString(R.string.nodevices).equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void disconnect() throws Exception {
        scan(qr("PC-4", ""));
        awaitConnected("PC-4");
        AppHost.until("heartbeats", 5000, () -> pc.heartbeats() >= 1);
        // iv_start, tapped while linked, breaks the link and brings back the scan state.
        main.findViewById(R.id.iv_start).performClick();
        awaitScanState();
        // linked again at once, the new link stays up
        scan(qr("PC-7", ""));
        awaitConnected("PC-7");
        int linked = pc.heartbeats();
        // Four more beats counted on the new link show that it stays up, and the screen must still
        // show it as linked.
        AppHost.until("beats on the new link", 10000, () -> pc.heartbeats() >= linked + 4);
        awaitConnected("PC-7");

        main.findViewById(R.id.iv_start).performClick();
        awaitScanState();
        assertNull(ScreenRecorderCtrl.getInstance().getSocketService().getSocketCtrl());
        // a code without ip and port after a link: its toast, and nothing goes to the PC
        int commands = pc.commands().size();
        // A code with equip and heart but no ip or port.
        scan("{\"equip\":\"B\",\"heart\":" + ports[1] + "}");
        toast(R.string.errorscan);
        // 1.5 s for any beat already due, then 2.1 s in which neither the heartbeat count nor the
        // command count may change.
        Thread.sleep(1500);
        int beats = pc.heartbeats();
        Thread.sleep(2100);
        assertEquals(beats, pc.heartbeats());
        assertEquals(commands, pc.commands().size());
    }

    @Test
    public void lostPc() {
        scan(qr("PC-5", ""));
        awaitConnected("PC-5");
        // an answering PC keeps the link over more beats than the misses allowed
        AppHost.until("answered beats", 12000, () -> pc.heartbeats() >= 6);
        assertTrue(LibConstant.ISLINKED);
        // From here the PC stops answering heartbeats; the app must drop to the scan state, toast
        // please_reconnect and clear its control socket.
        pc.setAnswerHeartbeats(false);
        awaitScanState();
        assertEquals(main.getString(R.string.please_reconnect), ShadowToast.getTextOfLatestToast());
        assertNull(ScreenRecorderCtrl.getInstance().getSocketService().getSocketCtrl());
    }

    @Test
    public void exitAndWifiNotice() {
        // The Wi-Fi info button opens a notice dialog, which its OK closes.
        main.findViewById(R.id.mainnew_wifiinfo_tv).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.dialog_oktv).performClick();
        assertFalse(notice.isShowing());

        scan(qr("PC-6", ""));
        awaitConnected("PC-6");
        SecurityManager before = System.getSecurityManager();
        // Allows every permission but throws on exit, so the exit button's System.exit comes back
        // as a SecurityException that carries its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.findViewById(R.id.mainnew_exit_tv).performClick();
            fail("no exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The previous security manager is restored whether or not the exit was caught.
            System.setSecurityManager(before);
        }
    }
}
