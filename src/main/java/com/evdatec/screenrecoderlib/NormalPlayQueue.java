/*
 * Buffers byte-array frames between producers and consumers in one process-wide bounded queue of
 * 150 entries. A producer calls putByte, which copies the given slice and drops the frame when the
 * queue is full. A consumer calls takeByte, which returns null on an empty queue instead of
 * blocking. stop only clears the pending frames, so the same instance can be used again
 * afterwards.
 */
package com.evdatec.screenrecoderlib;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NormalPlayQueue {
    private String TAG = "NormalPlayQueue";
    private ArrayBlockingQueue<byte[]> mPlayQueue;
    private final static int NORMAL_FRAME_BUFFER_SIZE = 150;

    private NormalPlayQueue(){
        // The second argument makes the queue fair, so threads that block on it are served in FIFO
        // order.
        mPlayQueue = new ArrayBlockingQueue<byte[]>(NORMAL_FRAME_BUFFER_SIZE, true);
    }

    private static NormalPlayQueue _instance;

    public static synchronized NormalPlayQueue getInstance(){
        if(_instance==null){
            _instance = new NormalPlayQueue();
        }
        return _instance;
    }

    public byte[] takeByte() {
        byte[] data = null;
        try {
            //判断是否有数据可以读取没有返回
            if (mPlayQueue.size() > 0) {
                // Because size is checked first, this poll usually returns at once. It waits up to
                // 500 ms only if another consumer empties the queue in between, and then returns
                // null.
                data = mPlayQueue.poll(500, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "take bytes exception" + e.toString());
        }

        return data;
    }

    public void putByte(byte[] data, int pos, int len) {
        // A length of zero still passes this check and queues an empty array.
        if(len < 0){
            return;
        }

        // The slice is copied so the caller can reuse its buffer as soon as this returns. For
        // example, pos 4 and len 10 copy data[4..13] into a new 10-byte array.
        byte[] temp = new byte[len];
        System.arraycopy(data, pos , temp, 0, len);

        // When the queue is full, the newest frame is dropped at once instead of waiting. If the
        // queue fills up after this check, offer waits up to 500 ms and its false result is
        // ignored.
        if(mPlayQueue.remainingCapacity()==0){
            Log.i(TAG,"remainingCapacity == 0, discard 1 frame.");
            return;
        }
        try {
            mPlayQueue.offer(temp, 500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "put bytes exception" + e.toString());
        }
    }

    public void stop(){
        if(mPlayQueue!=null){
            mPlayQueue.clear();
        }
    }

}
