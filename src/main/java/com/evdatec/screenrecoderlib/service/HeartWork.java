/*
 * WorkManager task that starts a heartbeat thread toward the host and heartbeat port in
 * LibConstant. The constructor builds the target address, and doWork gives a new HeartBeatThrd
 * this instance's unconnected Socket plus that address.
 */
package com.evdatec.screenrecoderlib.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evdatec.screenrecoderlib.Thread.HeartBeatThrd;
import com.evdatec.screenrecoderlib.util.LibConstant;

import java.net.InetSocketAddress;
import java.net.Socket;

public class HeartWork extends Worker {

    Socket socketHeartbeat = new Socket();
    InetSocketAddress isa;
    HeartBeatThrd heartBeatThrd;

    public HeartWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Log.e("[edu_cast]","heart_thrd_start");
        isa = new InetSocketAddress(LibConstant.HOST_ADDRESS, LibConstant.HOST_PORT_HEART);

    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        heartBeatThrd = new HeartBeatThrd();
        heartBeatThrd.setmSocket(socketHeartbeat, isa);
        heartBeatThrd.start();

        // Success is returned right after start, so WorkManager sees the work done while the
        // thread keeps running; onStopped does not stop it.
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();

    }
}
