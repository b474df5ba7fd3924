/*
 * Runs the main screen of a screen-sharing client. A QR scan supplies a host address, port, device
 * name and optional Wi-Fi credentials. The activity joins that Wi-Fi if needed and links a socket
 * through the ScreenRecorderCtrl singleton. Socket callbacks from the library and Wi-Fi broadcasts
 * are passed to mHandler, which switches between the scan panel and the control panel through
 * setConnectState and setDisconnectState. State is shared through static fields in LibConstant,
 * the singleton, and flags here such as canConnectWifi, isConnected and isAutoMainStop. Once a
 * device name is known, the control buttons start the recorder, the camera activity, live play,
 * photo upload and file upload.
 */
package com.evdatec.eduscreenshare2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PatternMatcher;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evdatec.eduscreenshare2.rc.R;
import com.evdatec.eduscreenshare2.utils.WifiControlUtils;
import com.evdatec.eduscreenshare2.widget.WidgetUtils;
import com.evdatec.screenrecoderlib.DeviceInfo;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.Thread.UdpReceiveThread;
import com.evdatec.screenrecoderlib.bean.WifiBean;
import com.evdatec.screenrecoderlib.listener.ClientSocketStateChangeListener;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.ActivityUtil;
import com.evdatec.screenrecoderlib.util.IpAddressUtil;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.tencent.bugly.Bugly;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Every button routes to onClick. startTouPing comes from ScreenRecorderCtrl.CommandDetailListener
 * and is also called from onClick once TPType has been set.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, ScreenRecorderCtrl.CommandDetailListener {
    private ImageView iv_scanner;
    private ImageView iv_start;
    private TextView tv_connect_statues;
    private ImageView iv_connect_statues;
    private TextView tv_tou_ping;
    private TextView tv_tong_ping;
    private TextView tv_info;
    private TextView tv_quit;
    private TextView tv_network;
    private TextView tv_search_device;
    private TextView tv_appversion;

    private static final int CODE_SCANNER = 0X01;
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;
    private static final int OVERLAY_PERMISSION_REQ_CODE  = 9999;
    /**
     * Assigned in findView, which onCreate calls. Every SSID lookup goes through it, so those
     * lookups depend on findView having run. isWificonnect fetches it again if it is still null.
     */
    private WifiManager wifiManager;
    private WifiControlUtils wifiControlUtils;
    private static final int FILE_UPLOADCODE = 0X201;
    /**
     * Passed to setmDevice_List wherever the device list is reset: when the IP changes on a new
     * Wi-Fi connection, when Wi-Fi is disabled, and in onDestroy.
     */
    private List<DeviceInfo> mData = new ArrayList<>();
    /**
     * Filled by detailScannerResult, with the 5G entry first and the 2G entry second. Index 0 is
     * the only entry that connect() is ever asked to join, so the 5G network wins when both are
     * given.
     */
    private List<WifiBean> wifiBeans = new ArrayList<>();
    /**
     * True from a scan that carried Wi-Fi credentials until the socket links or the scanned
     * network is joined. While it is true, a socket failure joins wifiBeans[0] instead of showing
     * a failure toast. A Wi-Fi drop also does not break the session, because the drop is expected
     * while switching networks.
     */
    private boolean canConnectWifi = false;
    /**
     * Message codes handled by mHandler's switch. The Wi-Fi codes are sent with a delay from the
     * broadcast receiver. The socket codes come from the library listener and from breakSocket.
     */
    public static final int HANDLER_SOCKET_SUCCESS = 1;
    public static final int HANDLER_SOCKET_FAILED = 2;
    public static final int HANDLER_SOCKET_BREAK = 3;
    public static final int HANDLER_START_RECORDER = 4;
    public static final int HANDLER_WIFI_SSID = 5;
    public static final int HANDLER_WIFI_DISCONNECTED = 6;
    public static final int HANDLER_RECONNECT = 7;
    /**
     * Filled once in onCreate from the default display. Later it only sizes the loading dialog and
     * the Wi-Fi notice dialog, so those sizes follow the orientation the activity was created in.
     */
    private DisplayMetrics metrics=new DisplayMetrics();
    Dialog wifiNoticeDialog;
     /**
      * Static, so it survives the activity being recreated. onCreate passes it to setSearchView,
      * and a new instance opens on the same panel the last one showed.
      */
     static boolean isConnected=false;
    LinearLayout mainnew_control_ll;
    TextView mainnew_disconnect_tv;
    LinearLayout mainnew_ydzt_ll;
    LinearLayout mainnew_top2_ll;
    LinearLayout mainnew_top_ll;
    LinearLayout mainnew_scan_ll;
    LinearLayout mainnew_tongping_ll;
    LinearLayout mainnew_touping_ll;
    LinearLayout mainnew_takephoto_ll;
    /**
     * A partial wake lock acquired in onCreate and released in onDestroy, so the CPU keeps running
     * while the screen is off.
     */
    PowerManager.WakeLock wl;
    RelativeLayout mainnew_scan_rl;
    GifImageView mainnew_scan_gv;
    LinearLayout mainnew_topright_ll;
    TextView mainnew_search_tv;
    TextView mainnew_wifiinfo_tv;
    TextView mainnew_exit_tv;
    LinearLayout mainnew_uploadfile_ll;
    /**
     * Looks up the panels and buttons of the new layout and sends their clicks to onClick. The
     * top-right notice area and the take-photo entry start hidden. The receiver and
     * setConnectState show or hide them later. This must run before setSearchView, which touches
     * these views.
     */
    private void initNewWidget(){
        mainnew_uploadfile_ll =findViewById(R.id.mainnew_uploadfile_ll);
        mainnew_exit_tv =findViewById(R.id.mainnew_exit_tv);
        mainnew_top2_ll=findViewById(R.id.mainnew_top2_ll);
        mainnew_wifiinfo_tv=findViewById(R.id.mainnew_wifiinfo_tv);
        mainnew_topright_ll=findViewById(R.id.mainnew_topright_ll);
        mainnew_topright_ll.setVisibility(View.GONE);
        mainnew_ydzt_ll=findViewById(R.id.mainnew_ydzt_ll);
        mainnew_scan_rl=findViewById(R.id.mainnew_scan_rl);
        mainnew_scan_gv=findViewById(R.id.mainnew_scan_gv);
        mainnew_tongping_ll=findViewById(R.id.mainnew_tongping_ll);
        mainnew_touping_ll=findViewById(R.id.mainnew_touping_ll);
        mainnew_takephoto_ll=findViewById(R.id.mainnew_takephoto_ll);
        mainnew_control_ll =findViewById(R.id.mainnew_control_ll);
        mainnew_scan_ll=findViewById(R.id.mainnew_scan_ll);
        mainnew_top_ll=findViewById(R.id.mainnew_top_ll);
        mainnew_search_tv=findViewById(R.id.mainnew_search_tv);
        mainnew_disconnect_tv=findViewById(R.id.mainnew_disconnect_tv);
        mainnew_takephoto_ll.setVisibility(View.GONE);
        mainnew_search_tv.setOnClickListener(this);
        mainnew_scan_rl.setOnClickListener(this);
        mainnew_touping_ll.setOnClickListener(this);
        mainnew_takephoto_ll.setOnClickListener(this);
        mainnew_tongping_ll.setOnClickListener(this);
        mainnew_disconnect_tv.setOnClickListener(this);
        mainnew_ydzt_ll.setOnClickListener(this);
        mainnew_exit_tv.setOnClickListener(this);
        mainnew_uploadfile_ll.setOnClickListener(this);
        mainnew_wifiinfo_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiNoticeDialog();
            }
        });
    }

    /**
     * Shows the scan panel and top bar 2 when isConnect is false, and the control panel and top
     * bar 1 when it is true. The labels switch between white and grey text.
     */
    private void setSearchView(boolean isConnect){
        if(!isConnect){
            mainnew_scan_ll.setVisibility(View.VISIBLE);
            mainnew_control_ll.setVisibility(View.GONE);
            mainnew_top_ll.setVisibility(View.GONE);
            mainnew_top2_ll.setVisibility(View.VISIBLE);
            // With Wi-Fi active only the colour changes, and the label keeps the SSID text set
            // earlier. Without Wi-Fi it turns red and reads network_unconnect.
            if (isWifiEnable()){
                tv_network.setTextColor(Color.parseColor("#FFFFFF"));
            }else{
                tv_network.setTextColor(Color.RED);
                tv_network.setText(R.string.network_unconnect);
            }
            tv_info.setTextColor(Color.parseColor("#FFFFFF"));
            tv_appversion.setTextColor(Color.parseColor("#FFFFFF"));
        }else {
            mainnew_scan_ll.setVisibility(View.GONE);
            mainnew_control_ll.setVisibility(View.VISIBLE);
            mainnew_top_ll.setVisibility(View.VISIBLE);
            mainnew_top2_ll.setVisibility(View.GONE);
            tv_network.setTextColor(Color.parseColor("#666666"));
            tv_info.setTextColor(Color.parseColor("#666666"));
            tv_appversion.setTextColor(Color.parseColor("#666666"));
        }
    }

    /**
     * Stops at the first permission not granted. An empty array returns true.
     */
    private boolean checkPermissionAllGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) { // 只要有一个权限没有被授予, 则直接返回 false
                return false;
            }
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            // The loop stops at the first denied result. Each granted result before it posts one
            // label refresh. For example, if the third of six is denied, two refreshes run. The
            // SSID can only be read after the location permission is granted, so the label is
            // refreshed here.
            for(int i=0;grantResults!=null&&i<grantResults.length;i++){
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String ssid = findSSIDForWifiInfo(wifiManager, wifiManager.getConnectionInfo());
                        if (isWifiEnable()) {
                            tv_network.setText(getResources().getString(R.string.connectedwifi) + ssid);
                        } else {
                            tv_network.setTextColor(Color.RED);
                            tv_network.setText(R.string.network_unconnect);
                        }
                    }
                });
            }
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Acquired before the duplicate-launch check, so a start that finishes at once still holds
        // the lock. onDestroy releases it in that case too.
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eduscreenshare:mainactivity");
        wl.acquire();

        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //获取屏幕信息
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Read later in clientSocketLinkSuccess to pick the screen-size flag. These are pixel
        // sizes in the orientation the activity was created in.
        LibConstant.Screen_width=dm.widthPixels;
        LibConstant.Screen_height=dm.heightPixels;
        WidgetUtils.setWindowStatusBar(this, false);
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // A launcher start into a task that already has this activity finishes the duplicate. Any
        // other start, also one that is not the task root, builds the screen.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        // The pad layout is chosen for large and extra-large screens. Both layouts must supply the
        // ids that findView and initNewWidget look up.
        if (isPad(this)) {
            setContentView(R.layout.activity_main_new_pad);
        } else {
            setContentView(R.layout.activity_main_new);
        }
        // The listener is set before any link can start. findView must run before setCurrApkInfo
        // and checkPermission because it fills tv_appversion and wifiManager. initNewWidget must
        // run before setSearchView.
        initScreenBase();
        findView();
        setCurrApkInfo();
        checkPermission();
        startBroadCastReceiver();
        initNewWidget();
        setSearchView(isConnected);
        // Marks the library's broadcast work as running. It is cleared again when Wi-Fi connects
        // or is disabled, and in onDestroy. A search tap sets it again.
        ScreenRecorderCtrl.getInstance().setBroad_thread_working(true);
        // Whenever a Wi-Fi network becomes available, the process is bound to it, so new sockets
        // use Wi-Fi even when another transport is the system default. onDestroy unregisters it.
        useWifiNetWork();

    }
    private ConnectivityManager.NetworkCallback wifiNetWorkCallback;
    private void useWifiNetWork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplication().getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest build = builder.build();
        connectivityManager.registerNetworkCallback(
                build,
                wifiNetWorkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
        );
    }

    private void initScreenBase() {
        ScreenRecorderCtrl.getInstance().init(this, 1);
        // The library calls these hooks. Each one only posts a message to mHandler for the screen
        // changes, and the flags on ScreenRecorderCtrl are updated here directly.
        ScreenRecorderCtrl.getInstance().setClientSocketStateChangeListener(new ClientSocketStateChangeListener() {
            @Override
            public void clientSocketLinkSuccess() {

                mHandler.sendEmptyMessage(HANDLER_SOCKET_SUCCESS);
                // Sends 1 when both sides reach 1920 by 1080, otherwise 0. For example, a
                // 2400x1080 landscape start sends 1. The same phone started in portrait reads
                // 1080x2400, fails the width test and sends 0.
                if (LibConstant.Screen_width>=1920&&LibConstant.Screen_height>=1080){
                    ScreenRecorderCtrl.getInstance().getSocketService().sendScreenSize(SocketService.intToByte2(1));
                }else {
                    ScreenRecorderCtrl.getInstance().getSocketService().sendScreenSize(SocketService.intToByte2(0));
                }
                ScreenRecorderCtrl.getInstance().setConnected(true);
                // Once linked, a later failure or Wi-Fi drop is handled as a plain failure rather
                // than a reason to rejoin the scanned Wi-Fi.
                canConnectWifi = false;
                Log.e("Mainactivity","371canwifi:"+canConnectWifi);
            }

            @Override
            public void clientSocketLinkFailed() {
                // Cleared before the message is posted, so breakSocket run from the handler sees
                // no connection and does not post a second break.
                ScreenRecorderCtrl.getInstance().setConnected(false);
                mHandler.sendEmptyMessage(HANDLER_SOCKET_FAILED);
            }

            @Override
            public void clientSocketBreak() {
                ScreenRecorderCtrl.getInstance().setConnected(false);
                mHandler.sendEmptyMessage(HANDLER_SOCKET_BREAK);
            }
        });
    }

    /**
     * Built on the main thread during construction, so it handles messages on the main looper.
     * Library callbacks and the receiver post here to reach the views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_SOCKET_SUCCESS:
                    try {
                        // Keeps the SSID of the network the link was made on. The receiver
                        // compares it with the SSID of each later connection. If the lookup
                        // throws, the previous value stays.
                        connectedWifiSSID= findSSIDForWifiInfo(wifiManager, wifiManager.getConnectionInfo());
                    }catch (Exception e){

                    }
                    setConnectState();
                    break;
                case HANDLER_SOCKET_FAILED:
                    // After a scan with credentials, a failed link means the phone is probably on
                    // the wrong network, so it joins wifiBeans[0]. The receiver then schedules
                    // HANDLER_RECONNECT once that SSID connects.
                    if (canConnectWifi) {
                        if (wifiBeans != null && wifiBeans.size() > 0) {
                            WifiBean wifiBean = wifiBeans.get(0);
                            connect(wifiBean.getSsid(), wifiBean.getPassword());
                            Toast.makeText(getApplicationContext(), R.string.reconnect_wifi, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.connect_fail, Toast.LENGTH_SHORT).show();
                        connectedWifiSSID = "";
                    }
                    break;
                case HANDLER_SOCKET_BREAK:
                    // Skipped only when both flags are set. That pair means the break happened
                    // while the screen was off and the activity was stopped, and onResume relinks
                    // in that case. Any other break clears the device name, stops the heartbeat
                    // and returns the screen to the scan panel.
                    if(!(LibConstant.isMainStop&&LibConstant.isScreenOFF_HeartBreaked)){
                        Toast.makeText(getApplicationContext(), R.string.please_reconnect, Toast.LENGTH_SHORT).show();
                        ScreenRecorderCtrl.getInstance().setEquip("");
                        ScreenRecorderCtrl.getInstance().setSendHeartBeat(false);
                        ActivityUtil.destroyAll();
                        setDisconnectState();
                        connectedWifiSSID="";
                    }
                    break;
                case HANDLER_START_RECORDER:
                    ScreenRecorderCtrl.getInstance().startRecorder(MainActivity.this);
                    break;
                case HANDLER_WIFI_SSID:
                    //连接成功提示
                    if (isConnected){
                        tv_network.setTextColor(Color.parseColor("#666666"));
                    }else {
                        tv_network.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    // The SSID is read again here because this runs one second after the connect
                    // broadcast, when the connection info has settled.
                    String ssid = findSSIDForWifiInfo(wifiManager, wifiManager.getConnectionInfo());
                    if (isWifiEnable()){
                        tv_network.setText(getResources().getString(R.string.connectedwifi) + ssid);
                    }else {
                        tv_network.setTextColor(Color.RED);
                        tv_network.setText(R.string.network_unconnect);
                    }
                    break;
                case HANDLER_WIFI_DISCONNECTED:
                    // tv_info can be null when the inflated layout has no view with that id.
                    if (tv_info !=null){
                        tv_info.setTextColor(Color.RED);
                        tv_info.setText(R.string.not_connect);
                        connectedWifiSSID = "";
                    }
                    break;
                case HANDLER_RECONNECT:
                    // Runs on a new thread so the main looper is not held while linking. The host
                    // is set to the local address because the phone has just joined the scanned
                    // LAN Wi-Fi.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ScreenRecorderCtrl.getInstance().setHostAddress(LibConstant.HOST_LOCAL_ADDRESS);
                            ScreenRecorderCtrl.getInstance().linkToSocket();
                        }
                    }).start();
                    break;
            }
        }
    };
    /**
     * The IP address read for the newest Wi-Fi connection, compared with the one stored in
     * ScreenRecorderCtrl to see whether the network changed.
     */
    private String newWifi;
    /**
     * Empty means no linked network is remembered. It is set on link success and cleared on
     * failure, break or Wi-Fi disable.
     */
    private String connectedWifiSSID="";
    /**
     * Runs on the main thread for the actions registered in startBroadCastReceiver. One intent can
     * pass more than one of the three action checks below only if its action matches each one, so
     * in practice one branch runs per broadcast.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("MainActivity", "action:" + intent.getAction());
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // The default 0 is WIFI_STATE_DISABLING, so an intent without the extra is not
                // treated as disabled.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        tv_network.setTextColor(Color.RED);
                        tv_network.setText(R.string.network_unconnect);
                        ScreenRecorderCtrl.getInstance().setEquip("");
                        // Wi-Fi was switched off. The socket is closed and the device name cleared
                        // here. The status label is updated one second later through
                        // HANDLER_WIFI_DISCONNECTED.
                        ScreenRecorderCtrl.getInstance().getSocketService().CloseSocket();
                        mHandler.sendEmptyMessageDelayed(HANDLER_WIFI_DISCONNECTED, 1000);
                        ScreenRecorderCtrl.getInstance().setmDevice_List(mData);
                        ScreenRecorderCtrl.getInstance().setBroad_thread_working(false);
                        break;
                }
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(
                        CONNECTIVITY_SERVICE);

                // Takes the first network whose legacy type is Wi-Fi and stores it for use in the
                // library. If none matches, the stored value is left as it was.
                Network[] networks = cm.getAllNetworks();
                for (Network mNetwork : networks) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(mNetwork);
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        LibConstant.wifiWork = mNetwork;
                        break;
                    }
                }
            }
            // This literal is the action of WifiManager.NETWORK_STATE_CHANGED_ACTION, whose extra
            // "networkInfo" carries the new state.
            if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {

                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                if (networkInfo != null) {
                    boolean connected = networkInfo.getState() == NetworkInfo.State.CONNECTED;
                    if (!connected){
                        // A drop while canConnectWifi is true belongs to a scan-driven network
                        // switch and is ignored. Any other drop ends the session and shows the
                        // notice area.
                        if (!canConnectWifi) {
                            breakSocket();
                            mainnew_topright_ll.setVisibility(View.VISIBLE);
                        }
                    }else {

                        if(ScreenRecorderCtrl.getInstance().getConnected_wifi()!=null){
                            newWifi = IpAddressUtil.getIp(getApplicationContext());
                            if(!newWifi.equals(ScreenRecorderCtrl.getInstance().getConnected_wifi())){
                                ScreenRecorderCtrl.getInstance().setmDevice_List(mData);
                            }
                        }
                        ScreenRecorderCtrl.getInstance().setBroad_thread_working(false);
                        ScreenRecorderCtrl.getInstance().setConnected_wifi(IpAddressUtil.getIp(getApplicationContext()));
                        // The SSID label is refreshed one second later rather than here.
                        mHandler.sendEmptyMessageDelayed(HANDLER_WIFI_SSID, 1000);
                        String ssid = findSSIDForWifiInfo(wifiManager, wifiManager.getConnectionInfo());
                        // A link made on one network does not survive a move to another. For
                        // example, linked on "Room-A" and now on "Room-B" breaks the socket.
                        // Reconnecting to "Room-A" itself passes.
                        if(!TextUtils.isEmpty(connectedWifiSSID)&&!connectedWifiSSID.equals(ssid)){
                            breakSocket();
                            mainnew_topright_ll.setVisibility(View.VISIBLE);
                            return;
                        }
                        String ssid2 = findSSIDForWifiInfo(wifiManager, wifiManager.getConnectionInfo());
                        // The network being joined after a scan has come up. Clearing the flag
                        // stops this from firing again, and the relink is delayed 600 ms so the
                        // connection can settle first.
                        if (canConnectWifi && wifiBeans != null && wifiBeans.size() > 0) {
                            if(!TextUtils.isEmpty(ssid2)&&ssid2.equals(wifiBeans.get(0).getSsid())){
                                canConnectWifi = false;
                                mHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT, 600);

                            }
                        }
                    }

                }

            }

        }
    };
    /**
     * Cleared by onClick and by a successful file pick just before another activity takes over.
     * onStop reads it and sets it back to true.
     */
    boolean isAutoMainStop=true;

    /**
     * Registers the Wi-Fi state, network state, network id change and connectivity actions on one
     * receiver. It is unregistered in onDestroy.
     */
    private void startBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        // 网络状态变化
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are set only after a heartbeat loss while the screen was off and the activity
        // was stopped by something other than one of its own buttons. The relink runs on a worker
        // thread and the flags are cleared so it happens once.
        if(LibConstant.isScreenOFF_HeartBreaked&&LibConstant.isMainStop){
            new Thread(){
                @Override
                public void run() {
                    ScreenRecorderCtrl.getInstance().getSocketService().linkToSocket();
                }
            }.start();

            LibConstant.isMainStop=false;
            LibConstant.isScreenOFF_HeartBreaked=false;
        }
        // Shows the scan panel again if the link was lost while another screen was in front.
        if(!LibConstant.ISLINKED){
            setDisconnectState();
        }
        // Set on every resume, so isMainStop is true only between a stop that was not caused by a
        // button and the next resume.
        LibConstant.isMainStop=false;
        Log.e("[edu_cast]",">>>>>>:main resumt stop "+ LibConstant.isMainStop);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("MainActivity", ">>>>>>:pause");
        // Clears the pending-share throttle, so after returning to this screen a share button
        // works at once rather than waiting out the three seconds.
        isWaitingTP=false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop right after a button tap or a file pick comes from opening another screen, and it
        // leaves isMainStop false. Any other stop, such as the home key or the screen turning off,
        // sets it.
        if(isAutoMainStop){
            LibConstant.isMainStop=true;
        }else{
            LibConstant.isMainStop=false;
        }
        isAutoMainStop=true;
        Log.e("[edu_cast]",">>>>>>:main stop "+ LibConstant.isMainStop);
    }

    /**
     * 设置系统wifi睡眠策略 - 手机锁屏后保持WIFI网络连接
     */
    private void setWifiNeverSleep() {
        // Logs the current Wi-Fi sleep policy, writes WIFI_SLEEP_POLICY_NEVER to system settings,
        // and logs the value again so the effect of the write can be seen.
        Log.e("[edu_cast]","---> 改动前的Wifi休眠策略值 WIFI_SLEEP_POLICY="
                + Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT));
        Settings.System.putInt(getContentResolver(),
                Settings.System.WIFI_SLEEP_POLICY,
                Settings.System.WIFI_SLEEP_POLICY_NEVER);
        Log.e("[edu_cast]","---> 改动后的Wifi休眠策略值 WIFI_SLEEP_POLICY="
                + Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT));

    }

    /**
     * Returns every status view to the not-connected state and shows the scan panel. The null
     * checks cover views that a layout may not contain.
     */
    private void setDisconnectState() {
        if (tv_info !=null){
            tv_info.setTextColor(Color.RED);
            tv_info.setText(R.string.not_connect);
        }
        if (iv_connect_statues!=null){
            iv_connect_statues.setImageResource(R.mipmap.scanner_bg);
        }
        if (iv_start!=null){
            iv_start.setImageResource(R.mipmap.scanner);
        }
        isConnected=false;
        setSearchView(isConnected);
        if (tv_connect_statues!=null){
            tv_connect_statues.setText(R.string.scan_login);
        }
    }

    /**
     * Switches to the control panel and shows the linked device name. It runs from
     * HANDLER_SOCKET_SUCCESS on the main thread.
     */
    private void setConnectState() {
        if (iv_connect_statues!=null){
            iv_connect_statues.setImageResource(R.mipmap.connect_break_bg);
        }
        isConnected=true;
        setSearchView(isConnected);
        // The take-photo entry stays hidden only when there is no WAN address and the last scan
        // carried no wanip. Either one is enough to show it.
        if (TextUtils.isEmpty(LibConstant.HOST_WAN_ADDRESS)&&!LibConstant.HASWAN_ADDRESS ){
            mainnew_takephoto_ll.setVisibility(View.GONE);
        }else {
            ll_takephoto.setVisibility(View.VISIBLE);
            mainnew_takephoto_ll.setVisibility(View.VISIBLE);
        }
        mainnew_topright_ll.setVisibility(View.GONE);
        if (iv_start!=null){
            iv_start.setImageResource(R.mipmap.connect_break);
        }
        if (tv_connect_statues!=null){
            tv_connect_statues.setText(R.string.connect_break);
        }
        if (tv_info !=null){
            if (isConnected){
                tv_info.setTextColor(Color.parseColor("#666666"));
            }else {
                tv_info.setTextColor(Color.parseColor("#FFFFFF"));
            }
            // The text is the connetdevice string followed by the device name from the last scan,
            // for example that string plus "Room 3".
            tv_info.setText(getResources().getString(R.string.connetdevice) + ScreenRecorderCtrl.getInstance().getEquip());
        }
    }

    /**
     * Returns true at once below API 23, where no runtime overlay grant exists. Otherwise, without
     * the grant, it opens the system overlay settings and returns false. The result comes back to
     * onActivityResult under OVERLAY_PERMISSION_REQ_CODE.
     */
    public boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                } catch (Exception e) {
                    Log.e("[edu_cast]", "error=", e);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public void checkPermission() {
        // Only what the user can grant in the dialog: the sound is taken from the microphone, and
        // the SSID is read while this screen is in use.
        String[] pers = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        // Asks only when at least one permission is missing. The answer arrives in
        // onRequestPermissionsResult.
        if (!checkPermissionAllGranted(pers)) {
            ActivityCompat.requestPermissions(MainActivity.this, pers, MY_PERMISSION_REQUEST_CODE);
        }

    }

    /**
     * Masks out the size bits of screenLayout. Large and extra-large both count as a pad because
     * their values are at or above SCREENLAYOUT_SIZE_LARGE.
     */
    private boolean isPad(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private LinearLayout ll_takephoto;
    private TextView tv_takephoto;
    /**
     * Looks up the views of the older layout ids, sets wifiManager and writes the first Wi-Fi
     * label. The take-photo row starts invisible until a scan or a link shows it.
     */
    private void findView() {
        ll_takephoto = findViewById(R.id.ll_takephoto);
        tv_connect_statues = findViewById(R.id.tv_connect_statues);
        iv_connect_statues =findViewById(R.id.iv_connect_statues);
        iv_scanner = findViewById(R.id.iv_scanner);
        iv_start = findViewById(R.id.iv_start);
        tv_tou_ping = findViewById(R.id.tv_tou_ping);
        tv_takephoto=findViewById(R.id.tv_takephoto);
        tv_tong_ping = findViewById(R.id.tv_tong_ping);
        tv_info = findViewById(R.id.tv_info);
        tv_quit = findViewById(R.id.tv_quit);
        tv_network = findViewById(R.id.tv_network);
        tv_search_device=findViewById(R.id.tv_search_device);
        tv_appversion=findViewById(R.id.tv_appversion);
        ll_takephoto.setVisibility(View.INVISIBLE);
        /**
         * 得到当前屏幕的尺寸（考虑底部虚拟按键的高度）
         */
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Grey text is used while linked and white otherwise, to match the panel that
        // setSearchView shows.
        if (isWifiEnable()){
            if (isConnected){
                tv_network.setTextColor(Color.parseColor("#666666"));
            }else {
                tv_network.setTextColor(Color.parseColor("#FFFFFF"));
            }
            String ssid = findSSIDForWifiInfo(wifiManager, wifiManager.getConnectionInfo());
            tv_network.setText(getResources().getString(R.string.connectedwifi) + ssid);
        }else{
            tv_network.setTextColor(Color.RED);
            tv_network.setText(R.string.network_unconnect);
        }
        tv_tou_ping.setOnClickListener(this);
        tv_tong_ping.setOnClickListener(this);
        iv_scanner.setOnClickListener(this);
        iv_start.setOnClickListener(this);
        tv_takephoto.setOnClickListener(this);

        tv_quit.setOnClickListener(this);
        tv_search_device.setOnClickListener(this);
        tv_search_device.setVisibility(View.VISIBLE);
    }

    /**
     * On Q and later, the active network must be Wi-Fi; a local access point without internet
     * access counts too. Below Q, any active Wi-Fi network counts.
     */
    private boolean isWifiEnable() {
        boolean isEnable = false;
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (cm != null) {
                // 获取当前活跃的网络
                Network activeNetwork = cm.getActiveNetwork();
                // 获取该网络的能力
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
                // With no active network the capabilities object is null, which leaves the result
                // false.
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        isEnable = true;
                    }
                }
                Log.e("MainActivity", "iswifienable:" + isEnable);
            }else{
                Log.e("MainActivity", "iswifienable:" + false);
            }
        } else {
            // The legacy path reads the active network's type, so mobile data as the active
            // network gives false even while Wi-Fi is connected.
            if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                isEnable = true;
            }
            Log.e("MainActivity", "iswifienable:" + isEnable);
        }


        return isEnable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file picker opened from the upload button. On success it opens live play if linked
        // and not already playing. It then sends the command after one second so the player has
        // time to start.
        if (requestCode == FILE_UPLOADCODE) {
            if (resultCode == RESULT_OK) {
                // Keeps the stop caused by opening LivePlayActivity from counting as leaving the
                // screen.
                isAutoMainStop = false;
                if (LibConstant.ISLINKED&&!ScreenRecorderCtrl.getInstance().isLivePlay()){
                    Intent intent = new Intent(MainActivity.this, LivePlayActivity.class);
                    startActivity(intent);
                }
                new Thread(){
                    @Override
                    public void run() {
                        SystemClock.sleep(1000);
                        ScreenRecorderCtrl.getInstance().cmd_tongp_send();
                    }
                }.start();
            }
        } else {
            // The ZXing helper returns null for request codes it did not start, which sends the
            // overlay settings result and any other result to the else branch.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                // Null contents mean the scan was cancelled or read nothing.
                if (result.getContents() == null) {
                    Toast.makeText(this, R.string.scanner_failed, Toast.LENGTH_SHORT).show();
                } else {
                    // ScanResult 为 二维码数据
                    String scanResult = result.getContents();
                    // Upload codes carry the "uploadurl:" marker. Any other content is parsed as
                    // the JSON connect code.
                    if (scanResult.contains("uploadurl:")) {
                        detailScannerUploadResult(scanResult);
                    } else {
                        detailScannerResult(scanResult);
                    }

                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
                if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
                    checkPermission();
                }
            }
        }
    }

    /**
     * True from a share tap until startTouPing runs or the activity pauses. Together with
     * lastClickTouPing it blocks repeat taps for three seconds.
     */
    private boolean isWaitingTP = false;

    //扫码上传地址
    String uploadUrl = "";
    private void detailScannerUploadResult(String contents) {
        Intent intent = new Intent(MainActivity.this, PhotographActivity.class);
        uploadUrl = contents.replaceAll("uploadurl::","");
        if (!uploadUrl.contains("http://")&&!uploadUrl.contains("https://")){
            uploadUrl = "http://"+uploadUrl;
        }
        intent.putExtra("uploadtype",2);
        intent.putExtra("uploadurl",uploadUrl);
        startActivity(intent);
    }

    //扫码连接
    private void detailScannerResult(String scanResult) {
        /**
         * {"ip":"192.168.0.180", "port":"9988"}
         */
        if (scanResult != null) {
            try {
                Log.e("MainActivity", "wificonnect:" + scanResult);
                JSONObject jsonObject;
                // Each scan starts from an empty list, so the networks of an earlier code never
                // carry over.
                wifiBeans=new ArrayList<>();
                jsonObject = new JSONObject(scanResult);
                String host_lan_address = "";
                int host_port = 0;
                // ip, port and equip are all required. If any is missing, a toast is shown and
                // the code is not used.
                if (jsonObject.has("ip") && jsonObject.has("port") && jsonObject.has("equip")) {
                    host_lan_address = jsonObject.getString("ip");
                    // Android's JSONObject.getInt also accepts a quoted number such as "9988". A
                    // non-numeric port throws JSONException, which is caught below with the
                    // data_error toast.
                    host_port = jsonObject.getInt("port");
                    // The device name is stored before the rest is parsed, so a later JSON error
                    // leaves it set.
                    ScreenRecorderCtrl.getInstance().setEquip(jsonObject.getString("equip"));
                }else{
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.errorscan),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // A wanip entry that is present but null counts as absent. Either way
                // HASWAN_ADDRESS records the result for setConnectState.
                if (jsonObject.has("wanip") && !jsonObject.isNull("wanip")) {
                    String host_wan_address = jsonObject.getString("wanip");
                    ScreenRecorderCtrl.getInstance().setHostWanAddress(host_wan_address);
                    ll_takephoto.setVisibility(View.VISIBLE);
                    mainnew_takephoto_ll.setVisibility(View.VISIBLE);
                    LibConstant.HASWAN_ADDRESS = true;
                } else {
                    mainnew_takephoto_ll.setVisibility(View.GONE);
                    LibConstant.HASWAN_ADDRESS=false;
                }


                // A port of 0 or an empty ip leaves the previously stored host and port in place.
                if (!TextUtils.isEmpty(host_lan_address) && host_port != 0 ) {
                    ScreenRecorderCtrl.getInstance().setHostAddress(host_lan_address);
                    ScreenRecorderCtrl.getInstance().setHostLocalAddress(host_lan_address);
                    ScreenRecorderCtrl.getInstance().setHostPort(host_port);
                }
                if (jsonObject.has("heart")){
                    int iheart = jsonObject.getInt("heart");
                    ScreenRecorderCtrl.getInstance().setHeartPort(iheart);
                }
                // True when the phone is already on one of the scanned networks, or when the code
                // carries no networks at all. It decides between the local and the WAN host below.
                boolean havelocalssid=false;
                WifiBean wifiBean = new WifiBean();
                WifiBean wifiBean2 = new WifiBean();
                String currentwifi = "";
                if (wifiManager!=null){
                    String ssid = findSSIDForWifiInfo(wifiManager, wifiManager.getConnectionInfo());
                    if (!TextUtils.isEmpty(ssid)){
                        currentwifi=ssid;
                    }
                }
                // Both the name and the key must be present and non-empty for a network to be
                // added. An entry with an empty key is dropped, so an open network is never added.
                if(jsonObject.has("ssid_5G")&&jsonObject.has("ssid_5G_key")){
                    String ssid_5G = jsonObject.getString("ssid_5G");
                    String ssid_5Gkey = jsonObject.getString("ssid_5G_key");
                    if(!TextUtils.isEmpty(ssid_5G)&&!TextUtils.isEmpty(ssid_5Gkey)){
                        wifiBean.setPassword(ssid_5Gkey);
                        wifiBean.setSsid(ssid_5G);
                        wifiBeans.add(wifiBean);
                        if(currentwifi.equals(ssid_5G)){
                            havelocalssid=true;
                        }
                    }

                }
                //2.4G ssid
                if (jsonObject.has("ssid_2G_key")&&jsonObject.has("ssid_2G")) {
                    String ssid_2G = jsonObject.getString("ssid_2G");
                    String ssid_2Gkey = jsonObject.getString("ssid_2G_key");
                    if(!TextUtils.isEmpty(ssid_2G)&&!TextUtils.isEmpty(ssid_2Gkey)){
                        wifiBean2.setPassword(ssid_2Gkey);
                        wifiBean2.setSsid(ssid_2G);
                        wifiBeans.add(wifiBean2);
                        if(currentwifi.equals(ssid_2G)){
                            havelocalssid=true;
                        }
                    }
                }

                // With no usable network in the code, canConnectWifi keeps its current value,
                // which onClick cleared before the scan. The local address is then used.
                if(wifiBeans!=null&&wifiBeans.size()>0){
                    canConnectWifi=true;
                }else{
                    havelocalssid=true;
                }
                Log.e("Mainactivity", "821canwifi:" + canConnectWifi+","+currentwifi);
                // For example, on "Lab-2G" with a code listing "Lab-5G" and "Lab-2G", the local
                // host is used. On a third network the WAN host is used. This choice replaces the
                // address set from ip above.
                if(havelocalssid){
                    ScreenRecorderCtrl.getInstance().setHostAddress(LibConstant.HOST_LOCAL_ADDRESS);
                }else{
                    ScreenRecorderCtrl.getInstance().setHostAddress(LibConstant.HOST_WAN_ADDRESS);
                }

                // On any named Wi-Fi, even one not in the code, it links at once on a worker
                // thread. An empty host address skips the link.
                if(isWificonnect()){
                    new Thread(){
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(LibConstant.HOST_ADDRESS)) {
                                ScreenRecorderCtrl.getInstance().linkToSocket();
                            }
                        }
                    }.start();
                }else{
                    Log.e("Mainactivity", "821canwifi:" + canConnectWifi);
                    // Without Wi-Fi it joins wifiBeans[0]. The receiver relinks after that SSID
                    // connects.
                    if (canConnectWifi && wifiBeans != null && wifiBeans.size() > 0) {
                        WifiBean wifiBeanFirst=wifiBeans.get(0);
                        connect(wifiBeanFirst.getSsid(), wifiBeanFirst.getPassword());
                        Toast.makeText(getApplicationContext(), R.string.reconnect_wifi, Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (JSONException e) {
                Toast.makeText(this, R.string.data_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.scanner_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 0 means no share is pending, 1 means the recorder and 2 means the camera activity.
     * startTouPing reads it.
     */
    private int TPType = 0;

    @Override
    public void onClick(View v) {
        TPType = 0;
        // Any tap opens another screen or ends the session, so the stop that may follow is not
        // treated as leaving the screen.
        isAutoMainStop = false;
        switch (v.getId()) {
            case R.id.iv_scanner:
            case R.id.mainnew_scan_rl:
                // A new scan replaces any pending Wi-Fi join from an earlier code.
                canConnectWifi = false;
                Log.e("Mainactivity","872canwifi:"+ canConnectWifi+","+
                        ScreenRecorderCtrl.getInstance().isIsstarted());
                // While recording, a tap only ends the session. Otherwise the scanner opens only
                // if nothing was linked, so on a linked session the first tap disconnects and a
                // second tap scans.
                if(ScreenRecorderCtrl.getInstance().isIsstarted()){
                    breakSocket();
                }else{
                    if(!breakSocket()){
                        IntentIntegrator integrator = new IntentIntegrator(this);
                        integrator.setOrientationLocked(false);
                        integrator.setPrompt("");
                        integrator.initiateScan();
                    }
                }
                break;
            case R.id.iv_start:
            case R.id.mainnew_disconnect_tv:
                // While recording it disconnects. With Wi-Fi off it only turns Wi-Fi on. Otherwise
                // it disconnects.
                if (ScreenRecorderCtrl.getInstance().isIsstarted()) {
                    breakSocket();
                } else {
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    } else {
                        breakSocket();
                    }
                }
                break;
            case R.id.mainnew_exit_tv:
                if (ScreenRecorderCtrl.getInstance().isIsstarted()) {
                    breakSocket();
                }
                // The session is closed first only while recording. The process then ends without
                // the usual lifecycle callbacks.
                System.exit(0);
                break;
            case R.id.mainnew_search_tv:
            case R.id.tv_search_device:
                // Searching needs Wi-Fi on. Without it the tap does nothing and shows no message.
                if (!wifiManager.isWifiEnabled()) {
                    return;
                }
                //防止短时间内点击该按钮两次导致重复发送udp现象
                if (System.currentTimeMillis() - lastClickSearching < 1000) {
                    return;
                }
                // A new receive thread is started on each tap that passes the one-second gap.
                UdpReceiveThread broadCastReceiveThread = new UdpReceiveThread();
                broadCastReceiveThread.setKeep_receive(true);
                broadCastReceiveThread.setmContext(this);
                broadCastReceiveThread.start();
                ScreenRecorderCtrl.getInstance().setBroad_thread_working(true);
                lastClickSearching = System.currentTimeMillis();

                break;
            case R.id.mainnew_takephoto_ll:
            case R.id.tv_takephoto:
                // The device name comes only from a scan, so an empty one means nothing has been
                // scanned yet.
                if (TextUtils.isEmpty(ScreenRecorderCtrl.getInstance().getEquip())){
                    Toast.makeText(MainActivity.this, R.string.scanner_to_connect, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A port of 0 or below, or an empty host, counts as not connected.
                if ((TextUtils.isEmpty(LibConstant.HOST_ADDRESS) || LibConstant.HOST_PORT <= 0)){
                    Toast.makeText(MainActivity.this, R.string.scanner_to_connect, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, PhotographActivity.class);
                intent.putExtra("uploadtype",1);
                startActivity(intent);
                break;
            case R.id.mainnew_tongping_ll:
            case R.id.tv_tong_ping:
                if (TextUtils.isEmpty(ScreenRecorderCtrl.getInstance().getEquip())){
                    Toast.makeText(MainActivity.this, R.string.scanner_to_connect, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Opens live play only while linked and not already playing. The command is still
                // sent in either case.
                if (LibConstant.ISLINKED&&!ScreenRecorderCtrl.getInstance().isLivePlay()){
                    Intent intent2 = new Intent(MainActivity.this, LivePlayActivity.class);
                    startActivity(intent2);
                }
                // The one-second wait on a worker thread gives the player screen time to open
                // before the command goes out.
                new Thread(){
                    @Override
                    public void run() {
                        SystemClock.sleep(1000);
                            ScreenRecorderCtrl.getInstance().cmd_tongp_send();
                    }
                }.start();
                break;
            case R.id.mainnew_touping_ll:
            case R.id.tv_tou_ping:
                if (TextUtils.isEmpty(ScreenRecorderCtrl.getInstance().getEquip())){
                    Toast.makeText(MainActivity.this, R.string.scanner_to_connect, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without the overlay grant the settings screen has been opened, and this tap ends
                // here. The user taps again after granting.
                if (!checkOverlayPermission()){
                    Toast.makeText(MainActivity.this, R.string.nooverlaypermission, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Repeat taps are ignored only while a share is pending and within three seconds.
                // For example, a tap at 0 ms starts one, a tap at 2000 ms is ignored, and a tap at
                // 3500 ms goes through.
                if (isWaitingTP && System.currentTimeMillis() - lastClickTouPing < 3000) {
                    return;
                }
                TPType = 1;
                isWaitingTP = true;
                lastClickTouPing = System.currentTimeMillis();
                startTouPing();
                break;
            case R.id.mainnew_uploadfile_ll :
                if (TextUtils.isEmpty(ScreenRecorderCtrl.getInstance().getEquip())){
                    Toast.makeText(MainActivity.this, R.string.scanner_to_connect, Toast.LENGTH_SHORT).show();
                    return;
                }
                if ((TextUtils.isEmpty(LibConstant.HOST_ADDRESS) || LibConstant.HOST_PORT <= 0)){
                    Toast.makeText(MainActivity.this, R.string.scanner_to_connect, Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivityForResult(new Intent(MainActivity.this, FileActivity.class), FILE_UPLOADCODE);
                break;

            case R.id.mainnew_ydzt_ll :
                if (TextUtils.isEmpty(ScreenRecorderCtrl.getInstance().getEquip())){
                    Toast.makeText(MainActivity.this, R.string.scanner_to_connect, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkOverlayPermission()){
                    Toast.makeText(MainActivity.this, R.string.nooverlaypermission, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isWaitingTP && System.currentTimeMillis() - lastClickTouPing < 3000) {
                    return;
                }
                // Also refuses within two seconds of the last camera share in either direction.
                // The absolute value makes a clock that moved backwards count too.
                if (Math.abs(System.currentTimeMillis()-LibConstant.lastCameraShare) < 2000) {
                    return;
                }
                TPType = 2;
                isWaitingTP = true;
                lastClickTouPing = System.currentTimeMillis();
                startTouPing();
                break;
            case R.id.tv_quit:
                System.exit(0);
                break;

        }

    }

    /**
     * Times of the last share tap and the last search tap, in wall-clock milliseconds.
     */
    private long lastClickTouPing = 0;
    private long lastClickSearching = 0;

    /**
     * Always stops the screen service and destroys the other activities. Only a live connection is
     * closed and reported to mHandler as a break. Returns true only when a connection was closed,
     * which onClick uses to choose between disconnecting and scanning.
     */
    private boolean breakSocket(){
        boolean isbreak=false;
        if(ScreenRecorderCtrl.getInstance().getScreenService()!=null){
            ScreenRecorderCtrl.getInstance().getScreenService().stop();
        }
        if (ScreenRecorderCtrl.getInstance().isConnected()) {
            ScreenRecorderCtrl.getInstance().setBroad_thread_working(false);
            ScreenRecorderCtrl.getInstance().setConnected(false);
            ScreenRecorderCtrl.getInstance().getSocketService().CloseSocket();
            mHandler.sendEmptyMessage(HANDLER_SOCKET_BREAK);
            isbreak=true;
        }
        ActivityUtil.destroyAll();
        return isbreak;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (this.broadcastReceiver != null) {
                // The receiver is not registered when onCreate finished a duplicate launcher start.
                // Unregistering one that was never registered throws IllegalArgumentException,
                // which is why this is wrapped in try.
                this.unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {

        }
        // Pairs with the acquire in onCreate, which also happened for a duplicate start that
        // finished early.
        if(wl!=null){
            wl.release();
        }
        // Null when onCreate finished a duplicate start before useWifiNetWork ran.
        if (wifiNetWorkCallback != null) {
            ((ConnectivityManager) getApplication().getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(wifiNetWorkCallback);
        }
        // Resets the library's device list and stops its broadcast work, as the Wi-Fi-disabled
        // branch does.
        ScreenRecorderCtrl.getInstance().setmDevice_List(mData);
        ScreenRecorderCtrl.getInstance().setBroad_thread_working(false);
    }

    // 主界面屏蔽返回键
    @Override
    public void onBackPressed() {
    }

    /**
     * With TPType 0 nothing happens. Each started share clears isWaitingTP so the three-second
     * guard no longer applies.
     */
    @Override
    public void startTouPing() {
        if(TPType == 1){
            ScreenRecorderCtrl.getInstance().startRecorder(this);
            isWaitingTP = false;
        }else if (TPType==2){
            Intent intent = new Intent(this, CameraRecorderActivity.class);
            startActivity(intent);
            isWaitingTP = false;
        }
    }

    /**
     * If the package lookup fails, the label shows the version string with an empty name.
     */
    private void setCurrApkInfo() {
        //这种方式返回值是一个PackageInfo对象,里面包含了版本信息
        PackageInfo packInfo = null;
        String versionname="";
        try {
            packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.e("packageName", getPackageName());
            versionname=packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tv_appversion.setText(getResources().getString(R.string.version)+versionname);
    }

    /**
     * Counts as connected when the SSID is non-empty and not "<unknown ssid>". That value comes
     * from findSSIDForWifiInfo when there is no network id, and from the platform when the SSID
     * cannot be read.
     */
    private boolean isWificonnect(){
        if(wifiManager==null){
            wifiManager= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        String ssid = findSSIDForWifiInfo(wifiManager, wifiManager.getConnectionInfo());
        return !TextUtils.isEmpty(ssid)&&!ssid.equals("<unknown ssid>");
    }
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void wifiConnectManager(boolean is) {
    }
    /**
     * The one pending Wi-Fi request, kept so the next call can release it before filing a new one.
     */
    private ConnectivityManager.NetworkCallback wifiRequestCallback;
    @RequiresApi(api = android.os.Build.VERSION_CODES.Q)
    public void wifiConnectAndroidQ(String ssid, String password) {
        // PATTERN_LITERAL matches the scanned SSID only, so "Room" does not match "Room-5G".
        // Removing NET_CAPABILITY_INTERNET lets a local access point with no internet satisfy the
        // request.
        final WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder().
                setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL))
                .setWpa2Passphrase(password)
                .build();
        final NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both callbacks are empty, so the outcome is never reported back. On Q and later,
        // connect() returns true as soon as the request is filed, before any network is joined.
        // The previous request is released first, so only the latest one stays filed.
        if (wifiRequestCallback != null) {
            connectivityManager.unregisterNetworkCallback(wifiRequestCallback);
        }
        connectivityManager.requestNetwork(request, wifiRequestCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
            }

            @Override
            public void onUnavailable() {
            }
        });
    }
    //连接
    private boolean connect(String ssid, String password) {
        // On Q and later it files a request and reports true at once. Below Q it drives
        // WifiManager directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiConnectAndroidQ(ssid, password);
            return true;
        } else {
            // Already associating with or joined to that SSID, so nothing changes.
            if (isConnected(ssid)) {
                return true;
            } else {
                // The current network is disabled and dropped before the inputs are checked. An
                // empty SSID or password therefore still leaves the phone off its previous
                // network.
                int tmpId = wifiManager.getConnectionInfo().getNetworkId();
                if (tmpId != -1) {
                    wifiManager.disableNetwork(tmpId);
                    wifiManager.disconnect();
                }
                if (TextUtils.isEmpty(ssid)) return false;

                // Open networks are not joined. The toast fills the SSID into the connect_freewifi
                // format.
                if (TextUtils.isEmpty(password)) {
                    String tipFormat = getResources().getString(R.string.connect_freewifi);
                    String tip = String.format(tipFormat, ssid);
                    Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    Log.e("wifi", "ssid:" + ssid + "," + tmpId);
                    // Reuses a saved configuration for the SSID if one exists, otherwise adds one.
                    // enableNetwork with true disables the other saved networks so this one is
                    // tried.
                    int newId = newWifiConfigId(ssid, password, true);
                    Log.e("wifi", "ssid:" + ssid + "," + tmpId + "," + newId);
                    return wifiManager.enableNetwork(newId, true);
                }
            }

        }

    }
    /**
     * Strips the quotes the platform puts around SSIDs, so "\"Room\"" becomes Room. A network id
     * of -1 means no network, and then "<unknown ssid>" is returned whatever the SSID says.
     */
    public String findSSIDForWifiInfo(WifiManager wifiManager, WifiInfo wInfo) {
        String currentSSID =  wInfo.getSSID().replaceAll("\"", "");

        if (wInfo.getNetworkId()==-1) {
            return "<unknown ssid>";
        }
        Log.e("MainActivity","findSSID:"+currentSSID+","+wInfo.getNetworkId());

        return currentSSID;
    }
    /**
     * Counts the stages from authentication to completion as connected to the SSID when the names
     * match. DISCONNECTED and every other state fall through to false.
     */
    public boolean isConnected(String ssid) {

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) return false;
        switch (wifiInfo.getSupplicantState()) {
            case AUTHENTICATING:
            case ASSOCIATING:
            case ASSOCIATED:
            case FOUR_WAY_HANDSHAKE:
            case GROUP_HANDSHAKE:
            case COMPLETED:
                return findSSIDForWifiInfo(wifiManager,wifiManager.getConnectionInfo()).equals(ssid);
            case DISCONNECTED:

            default:
                return false;
        }
    }

    /**
     * Returns the id of the first saved network whose unquoted SSID matches, in which case the
     * password is not used. Otherwise it adds a WPA/WPA2-PSK configuration and returns its id from
     * addNetwork.
     */
    private int newWifiConfigId(String ssid, String password, boolean isAdd) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).SSID.replaceAll("\"", "").equals(ssid)) {
                return list.get(i).networkId;
            }
        }
        WifiConfiguration wifiCong = new WifiConfiguration();
        wifiCong.allowedAuthAlgorithms.clear();
        wifiCong.allowedGroupCiphers.clear();
        wifiCong.allowedKeyManagement.clear();
        wifiCong.allowedPairwiseCiphers.clear();
        wifiCong.allowedProtocols.clear();
        //指定对应的SSID
        if (isAdd) {//增加双引号
            // WifiConfiguration expects a plain SSID and key wrapped in double quotes, so isAdd
            // true wraps them.
            wifiCong.SSID = "\"" + ssid + "\"";
            wifiCong.preSharedKey = "\"" + password + "\"";
        } else {
            wifiCong.SSID = ssid;
            wifiCong.preSharedKey = password;
        }
        wifiCong.hiddenSSID = false;
        wifiCong.allowedProtocols.set(WifiConfiguration.Protocol.RSN);  // For WPA2
        wifiCong.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        wifiCong.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); // For WPA2
        wifiCong.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // For WPA
        wifiCong.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        // The key is set again in quoted form, so it replaces whichever value the isAdd branch
        // chose.
        wifiCong.preSharedKey = "\"".concat(password).concat("\"");
        wifiCong.status = WifiConfiguration.Status.ENABLED;

        // addNetwork returns -1 on failure, and enableNetwork(-1, true) in connect then reports
        // false.
        int netID = wifiManager.addNetwork(wifiCong);
        return netID;
    }


    //++++++++照片存放地址++++++++++++++
    private Uri uri;
    private File cameraSavePath;
    private final int TAKE_PHOTO = 0x102;

    /**
     * Creates the folder and an empty timestamped JPEG file, then asks a camera app to write the
     * photo into it. The result returns to onActivityResult under TAKE_PHOTO.
     */
    private void goCamera() {
        File baseDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Evdatec/" + "ScreenSharePic" + "/");
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        cameraSavePath = new File(Environment.getExternalStorageDirectory().getPath() + "/Evdatec/" + "ScreenSharePic" + "/" + System.currentTimeMillis() + ".jpg");
        if (!cameraSavePath.exists()) {
            try {
                cameraSavePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //拍照
        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, "com.evdatec.eduscreenshare2.rc.provider", cameraSavePath);
            takeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(cameraSavePath);
        }
        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(takeIntent, TAKE_PHOTO);
    }
    private Dialog dialogLoading;
    /**
     * Builds the dialog once and reuses it on later calls.
     */
    private void showLoading() {
        if(dialogLoading==null){
            dialogLoading = new Dialog(this, R.style.BottomDialogStyle2);
            // The dialog is a square of two fifths of the width. For example, a 1080-pixel width
            // gives 432 by 432.
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(metrics.widthPixels * 2 / 5, metrics.widthPixels * 2 / 5);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
            dialogLoading.setContentView(dialogView,layoutParams);
            dialogLoading.setCancelable(true);
        }
        dialogLoading.isShowing();

    }

    private void hideLoading() {
        if(dialogLoading!=null){
            Log.e("MainActivity","dismissing >>>>");
        }
    }

    // 忽略电池优化
    private void ignoreBatteryOptimization(Activity activity) {

        // Below API 23 there is no battery optimisation to skip. Above it, the system prompt opens
        // only when the app is not already exempt.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
            if (!hasIgnored) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivity(intent);
            }
        }
    }
    /**
     * Builds the dialog once, then shows it unless it is already showing. The OK text dismisses
     * it, and a touch outside does too.
     */
    private void showWifiNoticeDialog() {
        if(wifiNoticeDialog==null){
            wifiNoticeDialog = new Dialog(this, R.style.dialogStyle);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_wifinotice, null);
            TextView okTextView=dialogView.findViewById(R.id.dialog_oktv);
            wifiNoticeDialog.setContentView(dialogView);
            Window window = wifiNoticeDialog.getWindow();
            WindowManager.LayoutParams lp= window.getAttributes();
            // For example, with 1080x2340 metrics the dialog is 720 wide and 780 high.
            lp.width = metrics.widthPixels * 2 / 3;
            lp.height = metrics.heightPixels / 3;
            window.setAttributes(lp);
            wifiNoticeDialog.setCanceledOnTouchOutside(true);
            okTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wifiNoticeDialog!=null&&wifiNoticeDialog.isShowing()){
                        wifiNoticeDialog.dismiss();
                    }
                }
            });
        }
        if(!wifiNoticeDialog.isShowing()){
            wifiNoticeDialog.show();
        }

    }



}
