/*
 * Keeps a heartbeat with the PC on its own socket. About once a second it connects if needed,
 * sends a fixed 4-byte packet and checks whether any reply bytes are waiting. Four rounds in a row
 * with nothing waiting close the socket. Any IOException runs sendCloseAction, which stops this
 * loop and live play, closes both sockets and tells the controller's client socket listener.
 * setmSocket must be called before start.
 */
package com.evdatec.screenrecoderlib.Thread;

import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.evdatec.screenrecoderlib.Constant;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.util.LibConstant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HeartBeatThrd extends Thread {

    byte[] bytes = new byte[512];
    /**
     * Counts consecutive rounds with no reply bytes pending, and any reply resets it to zero.
     */
    int missTimes = 0;
    private Socket mSocket;
    InetSocketAddress isa;
    public Socket getmSocket() {
        return mSocket;
    }
    private PowerManager.WakeLock wl;
    /**
     * The socket may be unconnected, in which case run connects it to isa on its first round.
     */
    public void setmSocket(Socket mSocket, InetSocketAddress isa) {
        this.mSocket = mSocket;
        this.isa = isa;
    }

    @Override
    public void run() {
        super.run();
        byte[] packet = new byte[4];


        // Packet is two little-endian 16-bit fields, PRO_HEAD (8216) then PRO_HEART_BEAT (1),
        // giving bytes 18 20 01 00.
        System.arraycopy(intToByte2(Constant.PRO_HEAD), 0, packet, 0, 2);
        System.arraycopy(intToByte2(Constant.PRO_HEART_BEAT), 0, packet, 2,
                intToByte2(Constant.PRO_HEART_BEAT).length);
        while (ScreenRecorderCtrl.getInstance().isSendHeartBeat()) {

            // Sleeping before each round spaces the sends one second apart, so four misses mean
            // roughly four seconds without a reply.
            SystemClock.sleep(1000);
            try {
                if(mSocket != null &&!mSocket.isConnected()) {
                    mSocket.connect(isa);
                    mSocket.setSoTimeout(5000);
                    mSocket.setKeepAlive(true);


                }

                    if(mSocket != null && mSocket.isConnected()) {
                        if(!mSocket.isOutputShutdown()) {

                                mSocket.getOutputStream().write(packet);

                            mSocket.getOutputStream().flush();
                        }
                        if(!mSocket.isInputShutdown()) {

                            // available does not block, so any pending bytes count as a reply and
                            // are read and ignored.
                            int len = mSocket.getInputStream().available();
                            if(len>0) {
                                missTimes = 0;
                                mSocket.getInputStream().read(bytes, 0, len);
                            }else{
                                missTimes++;
                            }
                            // For example, misses in rounds 1 to 4 give missTimes 4 and the socket
                            // is closed here. Failures from these steps go to the catch below.
                            if (missTimes >= 4) {
                                mSocket.getInputStream().close();
                                mSocket.getInputStream().reset();
                                mSocket.close();
                                if (LibConstant.isMainStop) {
                                    missTimes = 0;
                                    sendCloseAction();
                                }
                            }
                        }

                }
            } catch (IOException e) {
                Log.e("[edu_cast]", "heart mainstop:" + LibConstant.isMainStop);
                Log.e("[edu_cast]", "heart running error=", e);
                sendCloseAction();
            }
        }


    }

    private void sendCloseAction() {
        // isScreenOFF_HeartBreaked records whether the break happened while isMainStop was set.
        LibConstant.ISLINKED = false;

        if (LibConstant.isMainStop) {
            LibConstant.isScreenOFF_HeartBreaked = true;
        } else {
            LibConstant.isScreenOFF_HeartBreaked = false;
        }

        ScreenRecorderCtrl.getInstance().setSendHeartBeat(false);
        // Clearing live play also ends DecodeThread's run loop, which checks that flag.
        ScreenRecorderCtrl.getInstance().setLivePlay(false);
        ScreenRecorderCtrl.getInstance().getSocketService().CloseSocket();

        ScreenRecorderCtrl.getInstance().getSocketService().CloseHeartSocket();

        if (ScreenRecorderCtrl.getInstance().getClientSocketStateChangeListener() != null)
            ScreenRecorderCtrl.getInstance().getClientSocketStateChangeListener().clientSocketBreak();
    }
    /**
     * Keeps only the low 16 bits, low byte first, so 300 gives 0x2C and then 0x01.
     */
    public static byte[] intToByte2(int res) {
        byte[] targets = new byte[2];
        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
        return targets;
    }
    private boolean isNetWorkOnline(String ip) {
        Runtime runtime = Runtime.getRuntime();
        Process proc;
        boolean result = false;
        try {
            // Runs three pings through the system ping command and blocks until it exits. Only
            // exit status 0 gives true, and any exception gives false.
            proc = runtime
                    .exec("ping -c 3 " + ip);
            int ret = proc.waitFor();
            if (ret == 0) {
                result = true;
            }
            return result;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return false;
    }

}
