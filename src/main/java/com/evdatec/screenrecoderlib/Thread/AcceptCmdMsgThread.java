package com.evdatec.screenrecoderlib.Thread;

import com.evdatec.screenrecoderlib.listener.OnReceiveCmdListener;
import com.evdatec.screenrecoderlib.util.Client;
import com.evdatec.screenrecoderlib.util.LibConstant;

/**
 * Waits on the shared Client for a single command; the listener fires at most once per thread, and
 * the loop then ends.
 */
public class AcceptCmdMsgThread extends Thread {
    private volatile boolean stopTag=false;
    private OnReceiveCmdListener onReceiveCmdListener;

    public AcceptCmdMsgThread(OnReceiveCmdListener onReceiveCmdListener) {
        this.onReceiveCmdListener = onReceiveCmdListener;
    }

    @Override
    public void run() {
        super.run();
        Client.getInstance().setChecked(true);
        while (!stopTag){
            int cmd=Client.getInstance().readData();
            // Only the end of a TongPing or the start or end of a TouPing ends the loop; any other
            // value read is ignored and reading goes on.
            if(cmd==LibConstant.CMD_END_TONG_PING|| cmd ==LibConstant.CMD_START_TOU_PING || cmd ==LibConstant.CMD_END_TOU_PING){
                stopTag=true;
                onReceiveCmdListener.onReceive(cmd);
            }

        }

    }

    public void shutdown(){
        if(isAlive()) {
            stopTag= true;
            interrupt();
        }
    }
}
