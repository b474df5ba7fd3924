/*
 * Serves as the process-wide hub of the screen-casting library. A lazily created singleton holds
 * shared state (connection flags, listeners, service references, media projection and device list)
 * and passes commands on to the socket and live-play services. Both init methods start
 * LivePlayService and SocketService. The two-argument init also works out a capped landscape
 * capture size from the real display size. The command methods do nothing until the matching
 * service reference has been stored through its setter. Host addresses and ports are written into
 * static LibConstant fields rather than kept on the instance.
 */
package com.evdatec.screenrecoderlib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.evdatec.screenrecoderlib.activity.ScreenRecorderActivity;
import com.evdatec.screenrecoderlib.listener.ClientSocketStateChangeListener;
import com.evdatec.screenrecoderlib.listener.IExceptionDetailsListener;
import com.evdatec.screenrecoderlib.listener.IViewNotification;
import com.evdatec.screenrecoderlib.service.LivePlayService;
import com.evdatec.screenrecoderlib.service.ScreenRecorderService;
import com.evdatec.screenrecoderlib.service.SocketService;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.screenrecoderlib.util.SocChannelClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ScreenRecorderCtrl {
    public boolean isEndTong;
    private SocketService socketService;
    private ScreenRecorderActivity mRecorderActivity;
    //屏幕录制传输通道
    private SocChannelClient mSocChannel;

    public String getConnected_wifi() {
        return connected_wifi;
    }

    public void setConnected_wifi(String connected_wifi) {
        this.connected_wifi = connected_wifi;
    }

    //连接wifi名字
    private String connected_wifi;
    /**
     * 创建单例
     */
    private static ScreenRecorderCtrl instance;

    public EndCommandDetailListener getEndCommandDetailListener() {
        return endCommandDetailListener;
    }

    public void setEndCommandDetailListener(EndCommandDetailListener endCommandDetailListener) {
        this.endCommandDetailListener = endCommandDetailListener;
    }

    private EndCommandDetailListener endCommandDetailListener;

    public CommandDetailListener getCommandDetailListener() {
        return commandDetailListener;
    }

    public void setCommandDetailListener(CommandDetailListener commandDetailListener) {
        this.commandDetailListener = commandDetailListener;
    }

    private CommandDetailListener commandDetailListener;
    private ScreenRecorderCtrl(){
    }
    //已经连接的设备列表
    private List<DeviceInfo> mDevice_List = new ArrayList<DeviceInfo>();

    /**
     * Returns the live list, not a copy, so changes a caller makes are seen by every other user of
     * the singleton.
     */
    public List<DeviceInfo> getmDevice_List() {
        return mDevice_List;
    }

    public void setmDevice_List(List<DeviceInfo> mDevice_List) {
        this.mDevice_List = mDevice_List;
    }

    private boolean LivePlay = false;
    public boolean isLivePlay() {
        return LivePlay;
    }

    public void setLivePlay(boolean livePlay) {
        LivePlay = livePlay;
    }

    public boolean isSendHeartBeat() {
        return isSendHeartBeat;
    }

    public void setSendHeartBeat(boolean sendHeartBeat) {
        isSendHeartBeat = sendHeartBeat;
    }

    private boolean isSendHeartBeat = true;

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    private boolean isConnected;

    public boolean isEndTong() {
        return isEndTong;
    }

    public void setEndTong(boolean endTong) {
        isEndTong = endTong;
    }

    public ScreenRecorderActivity getmRecorderActivity() {
        return mRecorderActivity;
    }

    public void setmRecorderActivity(ScreenRecorderActivity mRecorderActivity) {
        this.mRecorderActivity = mRecorderActivity;
    }

    public SocChannelClient getmSocChannel() {
        return mSocChannel;
    }

    public void setmSocChannel(SocChannelClient mSocChannel) {
        this.mSocChannel = mSocChannel;
    }

    /**
     * Mission是否已经启动
     */
    private boolean isstarted;

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static ScreenRecorderCtrl getInstance(){
        if(instance==null){
            instance = new ScreenRecorderCtrl();
        }
        return instance;
    }

    public boolean isIsstarted() {
        return isstarted;
    }

    public void setIsstarted(boolean isstarted) {
        this.isstarted = isstarted;
    }



    public SocketService getSocketService() {
        return socketService;
    }

    public void setSocketService(SocketService socketService) {
        this.socketService = socketService;
    }

    public IExceptionDetailsListener getExceptionDetailsListener() {
        return exceptionDetailsListener;
    }

    public void setExceptionDetailsListener(IExceptionDetailsListener exceptionDetailsListener) {
        this.exceptionDetailsListener = exceptionDetailsListener;
    }

    private IExceptionDetailsListener exceptionDetailsListener;

    public ClientSocketStateChangeListener getClientSocketStateChangeListener() {
        return clientSocketStateChangeListener;
    }

    public void setClientSocketStateChangeListener(ClientSocketStateChangeListener clientSocketStateChangeListener) {
        this.clientSocketStateChangeListener = clientSocketStateChangeListener;
    }

    private ClientSocketStateChangeListener clientSocketStateChangeListener;

    public MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public void setProjectionManager(MediaProjectionManager projectionManager) {
        this.projectionManager = projectionManager;
    }

    private MediaProjectionManager projectionManager;

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    private MediaProjection mediaProjection;

    public ScreenRecorderService getScreenService() {
        return screenService;
    }

    public void setScreenService(ScreenRecorderService screenService) {
        this.screenService = screenService;
    }

    private ScreenRecorderService screenService;

    public String getEquip() {
        return equip;
    }

    public void setEquip(String equip) {
        this.equip = equip;
    }

    private String equip;
    public IViewNotification getViewNotification() {
        return viewNotification;
    }

    public void setViewNotification(IViewNotification viewNotification) {
        this.viewNotification = viewNotification;
    }

    private IViewNotification viewNotification;

    private LivePlayService livePlayService;
    public LivePlayService getLivePlayService() {
        return livePlayService;
    }

    public void setLivePlayService(LivePlayService livePlayService) {
        this.livePlayService = livePlayService;
    }

    public void init(Context context, int userIdentity){
        // The identity and all display values below go into static LibConstant fields, so they
        // apply to the whole process.
        LibConstant.USER_IDENTITY = userIdentity;
        Intent livePlayIntent = new Intent(context,LivePlayService.class);
        context.startService(livePlayIntent);

        Intent socketIntent = new Intent(context,SocketService.class);
        context.startService(socketIntent);

        // 获取View显示属性类
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The capture frame rate is taken from the display refresh rate.
        LibConstant.fps = display.getRefreshRate();
        // getRealMetrics reports the full physical display size, including the areas taken by
        // system bars.
        display.getRealMetrics(dm);
        LibConstant.dpi = dm.densityDpi;
        int height  = dm.heightPixels;
        int width = dm.widthPixels;
        LibConstant.height = 1080;
        LibConstant.width = 1920;
        // Only the height is reduced, by the navigation bar height plus 100 pixels, whatever the
        // orientation. For example, 2340 minus a 126-pixel bar gives 2114.
        if(ScreenRecorderCtrl.hasNavBar(context)){
            height = dm.heightPixels - getNavigationBarHeight(context) - 100;
        }
        //原始分辨率高大于宽
        if(height>width){
            // The result is always landscape: LibConstant.height gets the short side, capped at
            // 1080, and width gets the long side, capped at 1920. For example, a 1080×2114
            // portrait screen takes the else branch, giving a height of 1080 and a width of
            // min(2114, 1920) = 1920, while a screen 1440 pixels wide gets 1080×1920 at once.
            if(width>1080){
                LibConstant.height = 1080;
                LibConstant.width = 1920;
            }
            else{
                LibConstant.height = width;
                LibConstant.width = height>1920?1920:height;
            }


        }else{
            //原始分辨率宽大于高
            if(height>1080){
                LibConstant.height = 1080;
                LibConstant.width = 1920;
            }else{
                // For example, a 1520×720 landscape screen keeps a height of 720 and a width of
                // 1520, while 2400×1080 keeps 1080 and caps the width at 1920.
                LibConstant.height = height;
                LibConstant.width = width>1920?1920:width;
            }
        }
    }

    /**
     * Returns 0 when hasNavBar reports no bar or the framework dimension navigation_bar_height
     * cannot be found. Otherwise it returns the bar height in pixels.
     */
    public static int getNavigationBarHeight(Context context) {
        if (hasNavBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");

            //获取NavigationBar的高度
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * Starts from the framework boolean config_showNavigationBar and lets the qemu.hw.mainkeys
     * property override it. When that resource is missing, the code assumes a navigation bar
     * whenever the device reports no permanent menu key.
     */
    @TargetApi(14)
    public static boolean hasNavBar (Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getNavBarOverride();
            // A value of "1" means hardware keys are present, so the bar is hidden. "0" forces the
            // bar on, and any other value, including null, keeps the resource value.
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * 判断虚拟按键栏是否重写
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        // Below KitKat, and on any reflection failure, the result stays null, so hasNavBar applies
        // no override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // SystemProperties is not public API, so its get method is looked up and called by
                // reflection. Every Throwable is swallowed.
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }


    /**
     * 启动直播服务和Socket服务
     */
    public void init(Context context){
        // Starts the same two services as the other init, but sets no user identity and no capture
        // size, so those LibConstant fields keep whatever values they already had.
        Intent livePlayIntent = new Intent(context,LivePlayService.class);
        context.startService(livePlayIntent);

        Intent socketIntent = new Intent(context,SocketService.class);
        context.startService(socketIntent);
    }

    /**
     * Each host and port setter writes straight into a static LibConstant field, so the last call
     * wins for the whole process.
     */
    public void setHostAddress(String address) {
        LibConstant.HOST_ADDRESS = address;
    }

    public void setHostWanAddress(String address){
        LibConstant.HOST_WAN_ADDRESS = address;
    }

    public void setHostLocalAddress(String address){
        LibConstant.HOST_LOCAL_ADDRESS = address;
    }



    public void setHostPort(int port) {
        LibConstant.HOST_PORT = port;
    }

    public void setHeartPort(int port) { LibConstant.HOST_PORT_HEART = port; }


    /**
     * Launches ScreenRecorderActivity with no extra flags, using whatever context the caller
     * passes in.
     */
    public void startRecorder(Context context){
        Intent intent = new Intent(context,ScreenRecorderActivity.class);
        context.startActivity(intent);
    }

    public void startLivePlay(){
        // This does nothing until setLivePlayService has stored a service. The same null guard
        // makes every socket command below a silent no-op before setSocketService is called.
        if(livePlayService!=null){
            livePlayService.startServer();
        }
    }

    private boolean broad_thread_working = false;

    public void setBroad_thread_working(boolean b) {
        broad_thread_working = b;
    }

    public void startTouPing(){
        if(socketService!=null){
            socketService.startTouPingMission();
        }
    }

    public void startTouPingCamera(){
        if(socketService!=null){
            socketService.startTouPingCameraMission();
        }
    }


    public void startCameraRotate(int direct){
        if(socketService!=null){
            socketService.startCameraRotateMission(direct);
        }
    }

    public void cmd_tongp_send(){
        if(socketService!=null){
            socketService.cmd_tongp_send();
        }
    }

    /**
     * Does exactly the same as detailReceiveData: both only ask the socket service to read
     * incoming data.
     */
    public void endCommand(){
        if(socketService!=null){
            socketService.readData();
        }
    }

    public void linkToSocket(){
        if(socketService!=null){
            socketService.linkToSocket();
        }
    }

    public void detailReceiveData(){
        if(socketService!=null){
            socketService.readData();
        }
    }

    /**
     * A callback interface, stored through setCommandDetailListener, with a single startTouPing
     * method.
     */
    public interface CommandDetailListener{
        void startTouPing();
    }

    /**
     * A callback interface, stored through setEndCommandDetailListener, with a single endCommand
     * method.
     */
    public interface EndCommandDetailListener{
        void endCommand();
    }

    public void stopTongPingMission(){
        if(socketService!=null){
            socketService.stopTongPingMission();
        }
    }

}
