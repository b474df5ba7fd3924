package com.evdatec.screenrecoderlib.Thread;

import com.evdatec.screenrecoderlib.listener.OnReceiveCmdListener;
import com.evdatec.screenrecoderlib.util.Client;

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
            // Only 1, 2 or 3 ends the loop; any other value read is ignored and reading goes on.
            if(cmd==1|| cmd ==2 || cmd ==3){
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
