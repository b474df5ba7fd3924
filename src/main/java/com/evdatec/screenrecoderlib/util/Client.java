package com.evdatec.screenrecoderlib.util;

import android.os.SystemClock;
import android.util.Log;

import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.service.SocketService;

import java.io.IOException;
import java.net.Socket;

/**
 * Reads the PC's commands on the control socket for AcceptCmdMsgThread, and the byte forms of the
 * values sent to the PC.
 */
public class Client {
    private static Client instance;
    private boolean checked;

    public static synchronized Client getInstance() {
        if (instance == null) {
            instance = new Client();
        }
        return instance;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The next command on the control socket; -1 for a wrong head, no link or nothing come yet
     * (it reads only what is there, so a stopped reader takes no later answer from the others).
     */
    public int readData() {
        SocketService socketService = ScreenRecorderCtrl.getInstance().getSocketService();
        Socket socket = socketService == null ? null : socketService.getSocketCtrl();
        try {
            if (checked && socket != null && !socket.isClosed() && socket.getInputStream().available() > 0) {
                return SocketService.packetCmd(SocketService.readPacket(socket.getInputStream()));
            }
        } catch (IOException e) {
            Log.e("[edu_cast]", "error=", e);
        }
        SystemClock.sleep(100);
        return -1;
    }

    public static byte[] float2byte(float f) {
        int bits = Float.floatToIntBits(f);
        return new byte[]{(byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24)};
    }

    public static byte[] intToByte2(int res) {
        return new byte[]{(byte) (res & 0xff), (byte) ((res >> 8) & 0xff)};
    }
}
