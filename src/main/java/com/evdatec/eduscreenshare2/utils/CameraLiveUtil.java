/*
 * Turns raw frames into an H.264 stream by following a fixed call order: configureMedia creates
 * and configures the AVC encoder in mMediaCodec, startMedia starts it, and startCameraLive then
 * launches the worker threads. startCameraLive refuses to start if no codec exists. The encode
 * thread polls myuvQueue, stamps each frame by its running count, feeds it to the codec and
 * forwards every drained output buffer, config buffers included, to the socket service. A separate
 * send thread forwards whatever sits in mH264Queue and sleeps on mSendSemaphore while that queue
 * is empty. stopCameraLive signals both threads and then releases the codec they share.
 */
package com.evdatec.eduscreenshare2.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.util.LibConstant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Encodes frames from myuvQueue to H.264 on a VideoThread and hands each encoded buffer to the
 * socket service. Input goes in through byte buffers, as raw YUV 4:2:0 frames.
 */
public class CameraLiveUtil {
    static final String TAG = "CameraLiveUtil";
    private boolean       pause =false;
    int           m_width;
    int           m_height;
    /**
     * Frames per second; computePresentationTime divides by this value, not by the rate passed to
     * configureMedia.
     */
    int           m_framerate;

    private  VideoThread  videoThread;

    private  Thread    sendThread;
    /**
     * Timeout in microseconds (0.1 ms) for each dequeueOutputBuffer call, so draining never waits
     * long when no output is ready.
     */
    private  int       TIMEOUT_USEC=100;

    /**
     * Starts with no permits, so the send thread's first acquire on an empty queue blocks until a
     * release.
     */
    final Semaphore mSendSemaphore = new Semaphore(0);
    /**
     * Holds the latest codec-config buffer drained from the encoder and is overwritten each time a
     * new one arrives.
     */
    public byte[] configbyte;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Bounded at 10 raw frames; the encode thread reads with non-blocking poll, so only producers
     * ever wait on a full queue.
     */
    public ArrayBlockingQueue<byte[]> myuvQueue;//输入queue
    private static int yuvqueuesize=10;
    private static int h264QueueSize = 10;
    public ArrayBlockingQueue<VideoFrameModel> mH264Queue;//输出queue
    /**
     * Counts packets forwarded by sendDataPacket; it appears only in that method's log line.
     */
    private long mSendPacketCount = 0;
    public MediaCodec mMediaCodec;
    MediaFormat mediaFormat;
    /**
     * Stores the frame settings and creates both empty queues; no codec exists until
     * configureMedia runs.
     */
    public CameraLiveUtil(int width,int height ,int framerate) {
        m_width =width;
        m_height = height;
        m_framerate = framerate;
        myuvQueue = new ArrayBlockingQueue<byte[]>(yuvqueuesize);
        mH264Queue = new ArrayBlockingQueue<VideoFrameModel>(h264QueueSize);

    }
    /**
     * Needs a codec left by configureMedia, and needs startMedia to have started it before frames
     * arrive, because codec calls on an unstarted codec throw inside the encode loop and the
     * polled frame is lost. With no codec it returns without starting threads or marking the
     * recorder started.
     */
    public void startCameraLive()
    {
        if(mMediaCodec == null)
        {
            return;
        }

        startVideoThread();
        startSendThread();
        ScreenRecorderCtrl.getInstance().setIsstarted(true);
    }


    /**
     * The encode thread is only signalled, not joined: it sees screening false at its next loop
     * check. The codec is released right after, so codec calls still running on that thread may
     * throw, and its catch-all handler absorbs them.
     */
    public void stopCameraLive(){
        if(this.videoThread != null){
            videoThread.setScreening(false);
            videoThread = null;
        }
        if(sendThread != null){
            try{
                // Wakes a send thread blocked in mSendSemaphore.acquire(); the interrupt also ends
                // an acquire that is still waiting.
                mSendSemaphore.release();
                sendThread.interrupt();
            }
            catch (Exception e){
            }
            sendThread = null;
        }
        releaseMediaCodec();
        ScreenRecorderCtrl.getInstance().setIsstarted(false);

    }

    /**
     * A failure in stop is ignored so that release still runs. Nulling the field makes later calls
     * here no-ops and makes startCameraLive refuse to start until configureMedia runs again.
     */
    public void releaseMediaCodec() {
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            } catch (Exception e) {

            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    // Creates and starts the video thread.
    private void startVideoThread(){
        // A previous thread is told to stop but not waited for, so it may finish one last pass
        // while the new thread starts.
        if(this.videoThread != null){
            videoThread.setScreening(false);
            videoThread = null;
        }
        videoThread = new VideoThread();
        videoThread.setScreening(true);
        videoThread.start();
    }

    public void releaseCameraLive(){
        stopCameraLive();
        if(mMediaCodec != null){
            try {
                mMediaCodec.stop();
            } catch (Exception e) {

            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    /**
     * Always returns null, even on success. A codec that fails to configure is released, so callers
     * must check mMediaCodec.
     */
    public Surface configureMedia(int width, int height,int framerate) {
        // Builds the AVC format at the size and rate given here; timestamps still come from
        // m_framerate set in the constructor.
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Frames are queued as YUV 4:2:0 bytes through the input byte buffers.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, LibConstant.bits);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        // The I-frame interval is in seconds, so 1 asks the encoder for a key frame about once a
        // second; the bit rate comes from the library constant.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            // An IOException from creating the encoder is only logged and leaves mMediaCodec as it
            // was before this call.
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
           Log.e("[edu_cast]","error=",e);
        }
        catch (Exception e) {
            releaseMediaCodec();
        }
        return null;
    }

    /**
     * Moves the configured codec into the running state that the encode thread's buffer calls
     * need; it does nothing when no codec exists.
     */
    public void startMedia()
    {
        if(mMediaCodec != null) {
            mMediaCodec.start();
        }
    }


    class VideoThread extends Thread {
        /**
         * Read on each loop pass by run and written from other threads via setScreening; volatile
         * makes a stop request visible without locking.
         */
        private volatile boolean screening;


        public boolean isScreening() {
            return screening;
        }

        public void setScreening(boolean screening) {
            this.screening = screening;
        }


        public void run() {
            // On Android, lower priority values are more urgent, so -10 puts this thread ahead of
            // the default of 0.
            android.os.Process.setThreadPriority(-10);
            // Advances only for frames actually queued to the codec, so timestamps step by frame
            // index, not by wall-clock time.
            long count = 0;
            long startWhen = System.currentTimeMillis();
            while (screening) {
                    byte[] yuv = myuvQueue.poll();
                    if(yuv != null) {
                        try {
                            // A timeout of -1 waits without limit for a free input buffer, so
                            // while the encoder is backed up the thread blocks here and does not
                            // see a stop request.
                            int inputBufferId = mMediaCodec.dequeueInputBuffer(-1);
                            if (inputBufferId >= 0) {
                                // fill inputBuffers[inputBufferId] with valid data
                                long ptsUsec = computePresentationTime(count);
                                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
                                // fill inputBuffer with valid data
                                inputBuffer.clear();

                                // Copies the whole frame; if it exceeds the buffer's capacity, put
                                // throws and the catch below skips this frame.
                                inputBuffer.put(yuv, 0, yuv.length);
                                mMediaCodec.queueInputBuffer(inputBufferId, 0, yuv.length, ptsUsec, 0);
                                count++;
                                Log.d(TAG,
                                        "HardEncode- add a frame need encode.");

                            } else {
                                Log.d(TAG,
                                        "HardEncode- can't get input queue.");
                            }

                            //编码输出数据
                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            // Output is drained only after an input frame and only as far as is
                            // ready within the timeout; anything produced later is picked up after
                            // the next frame.
                            int outputBufferId = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                            // Negative ids, such as try-again-later or output-format-changed, end
                            // the drain; only real buffer indices are read.
                            while(outputBufferId >= 0) {
                                ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputBufferId);
                                // Copies exactly bufferInfo.size bytes, starting from the buffer's
                                // current position.
                                byte[] realData = new byte[bufferInfo.size];
                                outputBuffer.get(realData);
                                // Flags are tested bit by bit: a buffer may carry more than one.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                        configbyte = realData;
                                    for (int i = 0; i < bufferInfo.size; i++) {
                                        Log.d(TAG,
                                                "HardEncode- spsAndPpsInfo i=" + i + " value=" + configbyte[i]);
                                    }
                                    // The config is sent as its own packet as soon as it is
                                    // drained, so it precedes the frames that follow it.
                                    ScreenRecorderCtrl.getInstance().getSocketService().video_pack_send(configbyte);
                                }
                                else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) {
                                    // Key frames get no special handling here: they go out exactly
                                    // like other frames.
                                    ScreenRecorderCtrl.getInstance().getSocketService().video_pack_send(realData);

                                }
                                else {
                                    ScreenRecorderCtrl.getInstance().getSocketService().video_pack_send(realData);

                                }
                                // Each output buffer must be handed back, without rendering, or
                                // the encoder runs out of output buffers and stops producing.
                                mMediaCodec.releaseOutputBuffer(outputBufferId, false);
                                outputBufferId = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                            }
                        }catch (Throwable t){
                            // A failure anywhere in this frame, including codec calls made after
                            // stopCameraLive released the codec, is printed, and the loop goes on
                            // to the next poll.
                            t.printStackTrace();
                        }


                    }else{
                        try {
                            // With no frame ready, a 10 ms nap keeps the loop from spinning and
                            // bounds how long an idle thread takes to see a stop request; an
                            // interrupt is printed and the loop continues.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

            }
            Log.i(TAG, "run: 线程结束");
            // Runs once the loop ends: a registered view notification is told that stopping has
            // finished.
            if( ScreenRecorderCtrl.getInstance().getViewNotification()!=null){
                ScreenRecorderCtrl.getInstance().getViewNotification().stopFinish();
            }
        }
    }
    // Creates and starts the send thread.
    private void startSendThread(){
        if(sendThread != null){
            try{
                // The old thread is interrupted, which ends it at its next blocking take or
                // acquire; it is not waited for.
                sendThread.interrupt();
            }
            catch (Exception e){ }
            sendThread = null;
        }
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendDataPacket();
            }
        });
        sendThread.start();
    }
    /**
     * Sends each queued packet, and waits for a wake-up whenever the queue is empty. It returns
     * only when an exception ends the loop, such as an interrupt during acquire.
     */
    private void sendDataPacket(){
        try {
            while (true) {
                // After a wake-up the loop checks the size again, so a permit that arrives while
                // the queue is still empty just leads to another acquire.
                if(mH264Queue.size() > 0){
                    VideoFrameModel videoframeModel;
                    videoframeModel = mH264Queue.take();

                    Log.d(TAG, "Camera2- send packt size = " + videoframeModel.datas.length + " suplus count=" + mH264Queue.size() + " sendPacketCount=" + mSendPacketCount);
                    mSendPacketCount ++;
                    ScreenRecorderCtrl.getInstance().getSocketService().video_pack_send(videoframeModel.datas);
                }
                else{
                    Log.d(TAG, "Camera2- need more H264 packt.!");
                    mSendSemaphore.acquire();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }catch (Exception e){

        }

    }
    /**
     * Example: at 25 fps, frame 3 maps to 1,000,000 × 3 / 25 = 120,000 µs. The long multiplication
     * happens before the division. A frame rate of 0 throws ArithmeticException, which the encode
     * loop's catch absorbs.
     */
    private long computePresentationTime(long frameIndex) {
        return 1000000 * frameIndex / m_framerate;
    }

}
