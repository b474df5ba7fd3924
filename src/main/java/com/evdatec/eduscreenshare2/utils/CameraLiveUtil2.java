/*
 * Runs the same raw-frame-to-H.264 encode loop as CameraLiveUtil, but creates its codec on start
 * and packs key frames differently. startCameraLive calls configureMedia itself, which assigns a
 * new, unstarted codec, so startMedia has to come after it before any frame can be encoded. The
 * encode thread polls myuvQueue, stamps each frame by its running count and drains the encoder
 * after every frame. It stores the codec-config buffer in configbyte instead of sending it, and
 * sends that buffer joined in front of every key frame.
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

public class CameraLiveUtil2 {
    static final String TAG = "CameraLiveUtil";
    private boolean       pause =false;
    int           m_width;
    int           m_height;
    int           m_framerate;

    private  VideoThread  videoThread;

    private  Thread    sendThread;
    private  int       TIMEOUT_USEC=100;

    final Semaphore mSendSemaphore = new Semaphore(0);
    /**
     * Holds the last codec-config buffer drained from the encoder; each later key frame is sent
     * with these bytes in front.
     */
    public byte[] configbyte;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Bounded at 10 raw frames and read with a non-blocking poll by the encode thread.
     */
    public ArrayBlockingQueue<byte[]> myuvQueue;//输入queue
    private static int yuvqueuesize=10;
    private static int h264QueueSize = 10;
    public ArrayBlockingQueue<VideoFrameModel> mH264Queue;//输出queue
    public MediaCodec mMediaCodec;
    MediaFormat mediaFormat;
    public CameraLiveUtil2(int width, int height , int framerate) {
        m_width =width;
        m_height = height;
        m_framerate = framerate;
        myuvQueue = new ArrayBlockingQueue<byte[]>(yuvqueuesize);
        mH264Queue = new ArrayBlockingQueue<VideoFrameModel>(h264QueueSize);

    }
    /**
     * Each call creates and configures a fresh codec in mMediaCodec and leaves it unstarted, so
     * startMedia must follow. Until then, codec calls throw inside the encode loop and the polled
     * frames are lost.
     */
    public void startCameraLive()
    {
        configureMedia(m_width,m_height,m_framerate);
        if(mMediaCodec == null)
        {
            return;
        }

        startVideoThread();
        ScreenRecorderCtrl.getInstance().setIsstarted(true);
    }


    /**
     * The encode thread is signalled without being waited for, so codec calls it is still making
     * may throw after the release below; its catch-all handler absorbs them.
     */
    public void stopCameraLive(){
        if(this.videoThread != null){
            videoThread.setScreening(false);
            videoThread = null;
        }
        if(sendThread != null){
            try{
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
     * Errors from stop are ignored so that release still runs; afterwards mMediaCodec is null and
     * startMedia does nothing.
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

    private void startVideoThread(){
        // A running thread is only signalled to stop, not joined.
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
     * Always returns null; a codec that fails to configure is released, leaving the result to be
     * checked through mMediaCodec.
     */
    public Surface configureMedia(int width, int height,int framerate) {
        // startCameraLive passes the constructor's size and rate here; timestamps always use
        // m_framerate.
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, LibConstant.bits);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        // With a key frame about every second, the config bytes are re-sent roughly once a second
        // inside those packets.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // A failure from this call, like one from configure, falls to the generic catch and
            // releases the codec.
            mMediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        } catch (IOException e) {
           Log.e("[edu_cast]","error=",e);
        }
        catch (Exception e) {
            releaseMediaCodec();
        }
        return null;
    }

    /**
     * Must run after startCameraLive, because that call replaces mMediaCodec with an unstarted
     * codec.
     */
    public void startMedia()
    {
        if(mMediaCodec != null) {
            mMediaCodec.start();
        }
    }


    class VideoThread extends Thread {
        private volatile boolean screening;


        public boolean isScreening() {
            return screening;
        }

        public void setScreening(boolean screening) {
            this.screening = screening;
        }


        public void run() {
            // Lower values are more urgent on Android; -10 ranks this thread ahead of the default
            // of 0.
            android.os.Process.setThreadPriority(-10);
            // Advances only for frames actually queued, so timestamps step evenly by frame index.
            long count = 0;
            long startWhen = System.currentTimeMillis();
            while (screening) {
                    byte[] yuv = myuvQueue.poll();
                    if(yuv != null) {
                        try {
                            // A timeout of -1 waits without limit for a free input buffer, so a
                            // backed-up encoder blocks the thread here and hides a stop request.
                            int inputBufferId = mMediaCodec.dequeueInputBuffer(-1);
                            if (inputBufferId >= 0) {
                                // fill inputBuffers[inputBufferId] with valid data
                                long ptsUsec = computePresentationTime(count);
                                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
                                // fill inputBuffer with valid data
                                inputBuffer.clear();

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
                            // Drains with a 100 µs timeout. Flags are tested bit by bit, so a
                            // key frame that carries other flags too still gets the config.
                            int outputBufferId = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                            // Stops at the first negative id, such as try-again-later or
                            // format-changed, leaving later output for the drain after the next
                            // frame.
                            while(outputBufferId >= 0) {
                                ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputBufferId);
                                byte[] realData = new byte[bufferInfo.size];
                                outputBuffer.get(realData);
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                        // The config is kept, not sent; it goes out only inside
                                        // the packets of later key frames.
                                        configbyte = realData;
                                    for (int i = 0; i < bufferInfo.size; i++) {
                                        Log.d(TAG,
                                                "HardEncode- spsAndPpsInfo i=" + i + " value=" + configbyte[i]);
                                    }

                                }
                                else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0) {
                                    // Prepend the SPS/PPS config to each key frame
                                    byte[] bytes = new byte[configbyte.length + bufferInfo.size];
                                    // configbyte must already hold an earlier config buffer.
                                    // Example: a 30-byte config and a 5,000-byte key frame give a
                                    // 5,030-byte packet, with the config at offsets 0 to 29 and
                                    // the frame from offset 30.
                                    System.arraycopy(configbyte, 0, bytes, 0, configbyte.length);
                                    System.arraycopy(realData, 0, bytes, configbyte.length, realData.length);
                                    ScreenRecorderCtrl.getInstance().getSocketService().video_pack_send(bytes);
                                }
                                else {
                                    // Frames that are not key frames go out unchanged.
                                    ScreenRecorderCtrl.getInstance().getSocketService().video_pack_send(realData);

                                }
                                // Each output buffer must be returned, without rendering, or the
                                // encoder runs out of output buffers.
                                mMediaCodec.releaseOutputBuffer(outputBufferId, false);
                                outputBufferId = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                            }
                        }catch (Throwable t){
                            // A failure in this frame is printed and the loop moves on to the next
                            // poll.
                            t.printStackTrace();
                        }


                    }else{
                        try {
                            // With no frame ready, a 10 ms nap avoids spinning and bounds how long
                            // an idle thread takes to notice a stop request.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

            }
            Log.i(TAG, "run: 线程结束");
            // Once the loop ends, a registered view notification is told that stopping has
            // finished.
            if( ScreenRecorderCtrl.getInstance().getViewNotification()!=null){
                ScreenRecorderCtrl.getInstance().getViewNotification().stopFinish();
            }
        }
    }

    /**
     * Example: at 30 fps, frame 2 maps to 1,000,000 × 2 / 30 = 66,666 µs, truncated by integer
     * division. A frame rate of 0 throws ArithmeticException, which the encode loop catches.
     */
    private long computePresentationTime(long frameIndex) {
        return 1000000 * frameIndex / m_framerate;
    }

}
