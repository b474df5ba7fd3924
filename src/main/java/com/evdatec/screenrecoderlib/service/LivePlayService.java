/*
 * Android service, started but never bound, that runs the receivers for a live stream. On creation
 * it registers itself with the ScreenRecorderCtrl singleton. Callers then set the three listeners
 * and call startServer, which launches a video reader thread and a command reader thread.
 * stopServer later shuts both down and closes the video socket.
 */
package com.evdatec.screenrecoderlib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.Thread.AcceptCmdMsgThread;
import com.evdatec.screenrecoderlib.Thread.AcceptH264MsgThread;
import com.evdatec.screenrecoderlib.listener.OnAcceptBuffListener;
import com.evdatec.screenrecoderlib.listener.OnAcceptTcpStateChangeListener;
import com.evdatec.screenrecoderlib.listener.OnReceiveCmdListener;

import java.net.Socket;

public class LivePlayService extends Service {
    private OnAcceptBuffListener mOnAcceptBuffListener;
    private OnAcceptTcpStateChangeListener mOnTcpStateListener;
    private OnReceiveCmdListener onReceiveCmdListener;

    private boolean isAccept = true;

    private AcceptH264MsgThread mAcceptH264MsgThread;
    private AcceptCmdMsgThread mAcceptCmdMsgThread;

    @Override
    public void onCreate() {
        super.onCreate();
        ScreenRecorderCtrl.getInstance().setLivePlayService(this);
    }

    /**
     * Listeners are handed over when startServer builds the threads, so set them before that call;
     * reassigning a field afterwards does not reach threads already running.
     */
    public void setOnAcceptTcpStateChangeListener(OnAcceptTcpStateChangeListener mOnTcpStateListener) {
        this.mOnTcpStateListener = mOnTcpStateListener;
    }

    public void setOnAcceptBuffListener(OnAcceptBuffListener mOnAcceptBuffListener) {
        this.mOnAcceptBuffListener = mOnAcceptBuffListener;
    }

    public void setOnReceiveCmdListener(OnReceiveCmdListener onReceiveCmdListener) {
        this.onReceiveCmdListener = onReceiveCmdListener;
    }

    public void startServer() {

        // This socket only gates the start: without a video socket no thread is created and the
        // call returns quietly.
        Socket socketLive = ScreenRecorderCtrl.getInstance().getSocketService().getSocketVideo();

        isAccept = true;
        if(socketLive != null ) {
            try {

                mAcceptH264MsgThread = new AcceptH264MsgThread(null, null);
                mAcceptH264MsgThread.setOnAcceptBufferListener(mOnAcceptBuffListener);
                mAcceptH264MsgThread.setOnAcceptTcpStateListener(mOnTcpStateListener);
                mAcceptH264MsgThread.setOnReceiveListener(onReceiveCmdListener);
                mAcceptH264MsgThread.start();
                // The PC's end command reaches the listener through this thread only.
                mAcceptCmdMsgThread = new AcceptCmdMsgThread(onReceiveCmdListener);
                mAcceptCmdMsgThread.start();


            }catch (Exception e){
                // Failures are only logged and the caller gets no signal; the video thread may
                // already be running if the command thread failed.
                Log.e("[edu_cast]","error=",e);
            }


        }
    }

    public void stopServer() {
        // Cleared, so a later startServer passes no buffer listener unless one is set again.
        mOnAcceptBuffListener = null;
        isAccept = false;
        // Shutdown and the socket close run on a separate thread, so the caller does not wait on
        // them.
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (mAcceptH264MsgThread != null) {
                    mAcceptH264MsgThread.shutdown();
                }
                if (mAcceptCmdMsgThread != null) {
                    mAcceptCmdMsgThread.shutdown();
                }
                // A reader blocked on the video socket ends only when the socket closes; the next
                // showing connects a new one.
                ScreenRecorderCtrl.getInstance().getSocketService().video_CloseSckt();
            }
        }.start();

    }


    /**
     * Returning null means the service cannot be bound; other code reaches it through the
     * singleton instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
