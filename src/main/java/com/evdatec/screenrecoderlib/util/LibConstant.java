/*
 * Static fields, so the link's address, ports and state are shared by every class in the process
 * without any locking; the command constants are the values written as the 2 little-endian command
 * bytes of each packet.
 */
package com.evdatec.screenrecoderlib.util;

import android.net.Network;

/**
 * The link's settings and state shared by the whole app, and the command values of the wire.
 */
public class LibConstant {
    /**
     * Every socket SocketService makes connects to this address, so it has to be set before
     * linking.
     */
    public static String HOST_ADDRESS = "";
    public static String HOST_LOCAL_ADDRESS = "";
    public static String HOST_WAN_ADDRESS = "";
    /**
     * Both ports stay 0 until they are set; SocketService adds 1 and 2 to HOST_PORT for the video
     * and audio sockets.
     */
    public static int HOST_PORT;
    public static int HOST_PORT_HEART;
    public static boolean HASWAN_ADDRESS = false;
    /**
     * Set true only after a successful link and false by CloseSocket; the tests poll it.
     */
    public static boolean ISLINKED = false;
    public static boolean isMainStop = false;
    public static boolean isScreenOFF_HeartBreaked = false;
    public static int USER_IDENTITY;

    public static float fps = 30;
    public static int dpi;
    public static int width = 1920;
    public static int height = 1080;
    /**
     * 4 × 1024 × 1024 = 4194304.
     */
    public static int bits = 4 * 1024 * 1024;
    public static int Screen_width;
    public static int Screen_height;
    public static long lastCameraShare;
    public static long timeLog;
    public static Network wifiWork;

    public static final int FLAG_READ_CMD = 1;

    /**
     * Each value goes out as 2 little-endian bytes: CMD_KEY, which is 11, is sent as 0B 00.
     */
    public static final int CMD_END_TONG_PING = 1;
    public static final int CMD_START_TOU_PING = 2;
    public static final int CMD_END_TOU_PING = 3;
    public static final int CMD_START_TONG_PING = 4;
    public static final int CMD_LINK = 5;
    public static final int CMD_SCREEN_SIZE = 6;
    public static final int CMD_SEND_IMAGE = 7;
    public static final int CMD_CLOSE_IMAGE = 8;
    public static final int CMD_IMAGE_EXIT = 9;
    public static final int CMD_SEND_FILE = 10;
    public static final int CMD_KEY = 11;
    public static final int CMD_PC_CLICK = 12;
    public static final int CMD_PC_PULL_DOWN = 13;
    public static final int CMD_PC_PULL_UP = 14;
    public static final int CMD_PC_MOUSE_MOVE = 15;
    public static final int CMD_PC_LONG_PRESS = 16;
    public static final int CMD_START_TOU_PING_CAMERA = 17;
    public static final int CMD_CAMERA_ROTATE = 18;
}
