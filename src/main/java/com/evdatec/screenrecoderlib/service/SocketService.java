/*
 * Keeps the phone's control, video, audio and heartbeat sockets to the PC and moves every packet
 * on them. linkToSocket has to succeed first, because it sets the control socket; until then write
 * drops each command packet. The video and audio getters connect on demand whenever they are
 * called. Command packets have a fixed size (Constant.PRO_LENGTH), with a 2-byte head and a 2-byte
 * command, both little-endian; packet builds them, and readPacket with packetCmd parses them,
 * which Client also does on the same control stream. The link state is shared through
 * LibConstant.ISLINKED and ScreenRecorderCtrl's heartbeat flag.
 */
package com.evdatec.screenrecoderlib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evdatec.screenrecoderlib.Constant;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.Thread.ClientRunnable;
import com.evdatec.screenrecoderlib.Thread.HeartBeatThrd;
import com.evdatec.screenrecoderlib.listener.ClientSocketStateChangeListener;
import com.evdatec.screenrecoderlib.util.Client;
import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.screenrecoderlib.util.ScreenUtils;
import com.evdatec.screenrecoderlib.util.SocketDataTransfer;
import com.evdatec.screenrecoderlib.util.TimeDiff;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The phone's sockets to the teaching PC: control (HOST_PORT), video (+1), audio (+2) and the
 * heartbeat (HOST_PORT_HEART). Command packets are written in order on a worker thread, so the
 * screens may send from the main thread.
 */
public class SocketService extends Service implements SocketDataTransfer {
    /**
     * In milliseconds: the connect timeout of every socket made here, and the read timeout while
     * waiting for the link answer.
     */
    private static final int LINK_TIMEOUT = 3000;
    /**
     * Volatile because write, readData and getSocketCtrl read it without the lock; each copies it
     * to a local first, so a CloseSocket that nulls it halfway through cannot make them throw.
     */
    private volatile Socket socketCtrl;
    /**
     * This field and the two below are guarded by this object's monitor, through the synchronized
     * getters and closers and the block in heart_thrd_start.
     */
    private Socket socketVideo;
    private Socket socketAudio;
    private Socket socketHeart;
    /**
     * The last beat thread started, kept so the next linkToSocket can join it.
     */
    private volatile HeartBeatThrd heartBeatThrd;
    /**
     * Volatile because audio_boxchecked_set writes it from the caller's thread and getSocketAudio
     * reads it under another lock.
     */
    private volatile boolean audioChecked;
    /**
     * One worker thread, so command packets go out one whole packet at a time and in the order
     * they were submitted.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers itself so that Client.readData and the tests reach this instance through
        // ScreenRecorderCtrl.
        ScreenRecorderCtrl.getInstance().setSocketService(this);
        // the voice switch as TPSettingActivity kept it
        audioChecked = getSharedPreferences("tpsetting", MODE_PRIVATE).getBoolean("voice", false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; other code reaches the service through ScreenRecorderCtrl instead.
        return null;
    }

    /**
     * Connects the control socket, sends CMD_LINK and waits for the PC's answer carrying its time;
     * then starts the heartbeat and tells the link listener. The previous beat thread ends first:
     * woken on a socket closed under it, it would end this link.
     */
    public void linkToSocket() {
        // Cleared before the join, so the old beat thread, which reads this flag, can leave.
        ScreenRecorderCtrl.getInstance().setSendHeartBeat(false);
        try {
            if (heartBeatThrd != null) {
                // Joins with no timeout, so the caller blocks until the old thread ends; a link
                // can also wait up to 3 s to connect and 3 s for the answer.
                heartBeatThrd.join();
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt status and still goes on to link.
            Thread.currentThread().interrupt();
        }
        link();
    }

    /**
     * Synchronized, so two link calls cannot close and replace the sockets at the same time; the
     * video and audio getters wait for it.
     */
    private synchronized void link() {
        // Drops the old control, video and audio sockets and sets ISLINKED false, so a failed link
        // leaves nothing linked.
        CloseSocket();
        ClientSocketStateChangeListener listener = ScreenRecorderCtrl.getInstance().getClientSocketStateChangeListener();
        // A fresh socket, stored in socketCtrl only after the handshake, so write never sends on a
        // half-made link.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(LibConstant.HOST_ADDRESS, LibConstant.HOST_PORT), LINK_TIMEOUT);
            socket.setSoTimeout(LINK_TIMEOUT);
            // Written directly rather than through sender, because socketCtrl is still null: head,
            // CMD_LINK as 05 00, the one byte Constant.Flag_Android, then zeros.
            socket.getOutputStream().write(packet(intToByte2(LibConstant.CMD_LINK), new byte[]{(byte) Constant.Flag_Android}));
            // A wrong head makes packetCmd give -1, which fails the check below, as does an answer
            // carrying any other command.
            byte[] answer = readPacket(socket.getInputStream());
            if (packetCmd(answer) != LibConstant.CMD_LINK) {
                throw new IOException("no link answer");
            }
            // Bytes 4 to 11 hold the PC's time, little-endian; for example E8 03 followed by six
            // zero bytes gives 1000 ms.
            TimeDiff.setPcTime(ScreenUtils.bytesToLong(Arrays.copyOfRange(answer, 4, 12)));
            // From here on reads have no timeout, so readData can wait as long as it needs for the
            // PC's commands.
            socket.setSoTimeout(0);
        } catch (Exception e) {
            Log.e("[edu_cast]", "link error=", e);
            close(socket);
            if (listener != null) {
                listener.clientSocketLinkFailed();
            }
            return;
        }
        // Set before ISLINKED and before the success callback, so the listener's first send finds
        // the socket.
        socketCtrl = socket;
        LibConstant.ISLINKED = true;
        // Set before the new thread starts, so it does not read the flag as still false.
        ScreenRecorderCtrl.getInstance().setSendHeartBeat(true);
        heart_thrd_start();
        if (listener != null) {
            listener.clientSocketLinkSuccess();
        }
    }

    @Override
    public Socket getSocketCtrl() {
        return socketCtrl;
    }

    /**
     * The video socket, connected on first use.
     */
    public synchronized Socket getSocketVideo() {
        // A failed connect leaves the field null, so the next call tries again, taking up to 3 s
        // while holding the lock.
        if (socketVideo == null || socketVideo.isClosed()) {
            socketVideo = connect(LibConstant.HOST_PORT + 1);
        }
        return socketVideo;
    }

    /**
     * The audio socket, connected on first use while the voice switch is on; null while it is off.
     */
    public synchronized Socket getSocketAudio() {
        // Turning the switch off does not close an open audio socket; it only hides it, until
        // audio_CloseSckt closes it.
        if (audioChecked && (socketAudio == null || socketAudio.isClosed())) {
            socketAudio = connect(LibConstant.HOST_PORT + 2);
        }
        return audioChecked ? socketAudio : null;
    }

    private Socket connect(int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(LibConstant.HOST_ADDRESS, port), LINK_TIMEOUT);
            return socket;
        } catch (Exception e) {
            Log.e("[edu_cast]", "connect " + port + " error=", e);
            close(socket);
            return null;
        }
    }

    /**
     * Reads the PC's commands until it answers a cast's start or end, and hands that answer on.
     */
    public void readData() {
        // A local copy, so a concurrent CloseSocket cannot null it between the check and the read.
        Socket socket = socketCtrl;
        if (socket == null) {
            return;
        }
        try {
            InputStream inputStream = socket.getInputStream();
            // Each read blocks until a whole packet arrives; valid commands other than the two
            // below are skipped, and an IOException, including EOF from the PC, ends the loop.
            while (true) {
                int cmd = packetCmd(readPacket(inputStream));
                if (cmd < 0) {
                    Log.e("[edu_cast]", "[readData] head doesn't equal Pro_Head");
                    return;
                }
                if (cmd == LibConstant.CMD_START_TOU_PING || cmd == LibConstant.CMD_END_TOU_PING) {
                    receiveCmd(cmd);
                    return;
                }
            }
        } catch (IOException e) {
            Log.e("[edu_cast]", "[readData] error=", e);
        }
    }

    @Override
    public void receiveCmd(int cmd) {
        ScreenRecorderCtrl ctrl = ScreenRecorderCtrl.getInstance();
        // With no listener registered, the command is dropped.
        if (cmd == LibConstant.CMD_START_TOU_PING && ctrl.getCommandDetailListener() != null) {
            ctrl.getCommandDetailListener().startTouPing();
        } else if (cmd == LibConstant.CMD_END_TOU_PING && ctrl.getEndCommandDetailListener() != null) {
            ctrl.getEndCommandDetailListener().endCommand();
        }
    }

    public void startTouPingMission() {
        doNextWork(intToByte2(LibConstant.CMD_START_TOU_PING));
    }

    public void startTouPingCameraMission() {
        doNextWork(intToByte2(LibConstant.CMD_START_TOU_PING_CAMERA));
    }

    public void startCameraRotateMission(int direct) {
        // Only the low 16 bits of direct are sent, little-endian.
        send(LibConstant.CMD_CAMERA_ROTATE, intToByte2(direct));
    }

    public void cmd_tongp_send() {
        doNextWork(intToByte2(LibConstant.CMD_START_TONG_PING));
    }

    public void stopTongPingMission() {
        doNextWork(intToByte2(LibConstant.CMD_END_TONG_PING));
    }

    public void closeSendImage() {
        doNextWork(intToByte2(LibConstant.CMD_CLOSE_IMAGE));
    }

    /**
     * Sends the command given as its 2 bytes, without payload.
     */
    public void doNextWork(byte[] command) {
        write(packet(command, new byte[0]));
    }

    public void sendScreenSize(byte[] size) {
        send(LibConstant.CMD_SCREEN_SIZE, size);
    }

    /**
     * x and y each need at least 4 bytes; only the first 4 of each are used and they land at
     * packet bytes 4 to 11.
     */
    public void sendMouseCmd(byte[] x, byte[] y, int cmd) {
        byte[] payload = new byte[8];
        System.arraycopy(x, 0, payload, 0, 4);
        System.arraycopy(y, 0, payload, 4, 4);
        send(cmd, payload);
    }

    public void sendKeyCmd(byte[] keys) {
        // A 2-byte length, then the keys; for example {8} gives the payload 01 00 08. packet
        // throws when the payload exceeds PRO_LENGTH minus 4.
        byte[] payload = new byte[2 + keys.length];
        System.arraycopy(intToByte2(keys.length), 0, payload, 0, 2);
        System.arraycopy(keys, 0, payload, 2, keys.length);
        send(LibConstant.CMD_KEY, payload);
    }

    /**
     * Sends one frame on the video socket: length (4), the phone's time (8), data.
     */
    public void video_pack_send(byte[] data) {
        // The first frame may connect the socket; when that fails the frame is dropped.
        Socket socket = getSocketVideo();
        if (socket == null) {
            return;
        }
        byte[] frame = new byte[12 + data.length];
        // The length counts the timestamp and the data but not itself: 100 data bytes give 108,
        // sent as 6C 00 00 00.
        System.arraycopy(littleEndian(8 + data.length, 4), 0, frame, 0, 4);
        System.arraycopy(littleEndian(System.currentTimeMillis(), 8), 0, frame, 4, 8);
        System.arraycopy(data, 0, frame, 12, data.length);
        try {
            // Frames are written on the caller's thread, not on sender; the lock on the socket
            // keeps two callers' frames from interleaving.
            synchronized (socket) {
                socket.getOutputStream().write(frame);
            }
        } catch (IOException e) {
            // Only logged; the socket stays open and is reused by the next frame.
            Log.e("[edu_cast]", "video send error=", e);
        }
    }

    public void audio_boxchecked_set(boolean checked) {
        audioChecked = checked;
    }

    public synchronized void video_CloseSckt() {
        close(socketVideo);
        socketVideo = null;
    }

    public synchronized void audio_CloseSckt() {
        close(socketAudio);
        socketAudio = null;
    }

    /**
     * Closes the control, video and audio sockets; the link is down.
     */
    public void CloseSocket() {
        // Not synchronized itself; the video and audio closers take the lock one after the other.
        LibConstant.ISLINKED = false;
        close(socketCtrl);
        socketCtrl = null;
        video_CloseSckt();
        audio_CloseSckt();
    }

    public synchronized void CloseHeartSocket() {
        close(socketHeart);
        socketHeart = null;
    }

    /**
     * Beats on a new heartbeat socket, as HeartWork does.
     */
    public void heart_thrd_start() {
        CloseHeartSocket();
        // Left unconnected and handed to the beat thread together with the heartbeat address.
        Socket socket = new Socket();
        synchronized (this) {
            // Published under the lock, so CloseHeartSocket can close it from another thread.
            socketHeart = socket;
        }
        HeartBeatThrd heartBeatThrd = new HeartBeatThrd();
        heartBeatThrd.setmSocket(socket, new InetSocketAddress(LibConstant.HOST_ADDRESS, LibConstant.HOST_PORT_HEART));
        heartBeatThrd.start();
        this.heartBeatThrd = heartBeatThrd;
    }

    public static byte[] intToByte2(int res) {
        return Client.intToByte2(res);
    }

    /**
     * A command packet: head, command (2 bytes), payload, zeros to Constant.PRO_LENGTH.
     */
    public static byte[] packet(byte[] command, byte[] payload) {
        // The array starts as zeros, so whatever follows the payload is padding.
        byte[] packet = new byte[Constant.PRO_LENGTH];
        System.arraycopy(intToByte2(Constant.PRO_HEAD), 0, packet, 0, 2);
        System.arraycopy(command, 0, packet, 2, 2);
        System.arraycopy(payload, 0, packet, 4, payload.length);
        return packet;
    }

    /**
     * Reads one whole command packet.
     */
    public static byte[] readPacket(InputStream inputStream) throws IOException {
        byte[] data = new byte[Constant.PRO_LENGTH];
        // Locks the stream object it is given, so concurrent readers of one stream never split a
        // packet's bytes between them.
        synchronized (inputStream) {
            for (int n = 0; n < data.length; ) {
                // read may return fewer bytes than asked, so the loop continues until the packet
                // is full.
                int len = inputStream.read(data, n, data.length - n);
                if (len < 0) {
                    throw new EOFException("control socket closed");
                }
                n += len;
            }
        }
        return data;
    }

    /**
     * The packet's command, or -1 when its head is wrong.
     */
    public static int packetCmd(byte[] packet) {
        if (ClientRunnable.byte2ToInt(packet, 0) != Constant.PRO_HEAD) {
            return -1;
        }
        return ClientRunnable.byte2ToInt(packet, 2);
    }

    private void send(int cmd, byte[] payload) {
        write(packet(intToByte2(cmd), payload));
    }

    private void write(final byte[] packet) {
        final Socket socket = socketCtrl;
        if (socket == null) {
            return;
        }
        // The task captures the socket as it was when queued; after a relink, packets already
        // queued go to the old socket and fail, and the failure is only logged.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream outputStream = socket.getOutputStream();
                    outputStream.write(packet);
                    outputStream.flush();
                } catch (IOException e) {
                    Log.e("[edu_cast]", "send error=", e);
                }
            }
        });
    }

    /**
     * Value 108 with size 4 gives {108, 0, 0, 0}; size must be 8 or less, since a long has only 8
     * bytes.
     */
    private static byte[] littleEndian(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * Null is allowed; a close failure is only logged.
     */
    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("[edu_cast]", "close error=", e);
            }
        }
    }
}
