package com.evdatec.screenrecoderlib.Thread;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.evdatec.screenrecoderlib.NormalPlayQueue;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.listener.OnWindowOrientationChanged;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Takes H.264 data from NormalPlayQueue and feeds MediaCodec one start-code-delimited unit per
 * input buffer.
 */
public class DecodeThread extends Thread {

    private String TAG ="DecodeThread";
    private MediaCodec mCodec;
    private int lastHeight =0;
    private int lastWidth =0;
    private OnWindowOrientationChanged onWindowOrientationChanged;
    private volatile boolean stopped = false;

    public DecodeThread(MediaCodec codec, OnWindowOrientationChanged listener) {
        super();
        mCodec = codec;
        onWindowOrientationChanged =listener;
        setName("DecodeThread");
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);

        Log.i(TAG, "isLivePlay=" + ScreenRecorderCtrl.getInstance().isLivePlay());

        NormalPlayQueue mNPQ = NormalPlayQueue.getInstance();
        // Runs while the controller's live-play flag is set and shutdown has not been called; an
        // exception is logged and the next item is taken.
        while (!stopped && ScreenRecorderCtrl.getInstance().isLivePlay()) {
            try {
                byte[] data = mNPQ.takeByte();
                if (data != null) {
                    timeLog = System.currentTimeMillis();
                    decodeLoop(data);

                }
            } catch (Exception e) {
                Log.e(TAG,"Error:",e);
            }
        }
    }

    long timeLog = 0;
    /**
     * Annex B start code 00 00 00 01 that separates units in a clip.
     */
    byte[] marker0 = new byte[] { 0, 0, 0, 1 };
    byte[] dummyFrame = new byte[] { 0x00, 0x00, 0x01, 0x20 };
    long timeoutUs = 1000;

    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private void decodeLoop(byte[] data) {
        byte[] clip = data;
        if (data == null || data.length <= 0) {
            return;
        }

        int size = clip.length;
        if (size == 0) {
            clip = dummyFrame;
        }

        int frameStartIndex = 0;
        while (!stopped && size != 0 && frameStartIndex < size) {
            // the frame runs up to the next start code, or to the end of the clip
            int clipStartIndex = findStartCode(marker0, clip, frameStartIndex + 2, size);
            if (clipStartIndex == -1) {
                clipStartIndex = size;
            }

            // timeoutUs is in microseconds, so this waits 1 ms; without a buffer frameStartIndex
            // stays put and the same unit is retried once the outputs below are drained.
            int index = mCodec.dequeueInputBuffer(timeoutUs);

            if (index >= 0) {
                ByteBuffer inputBuffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = mCodec.getInputBuffer(index);
                } else {
                    inputBuffer = mCodec.getInputBuffers()[index];
                }
                inputBuffer.clear();
                inputBuffer.put(clip, frameStartIndex, clipStartIndex - frameStartIndex);

                mCodec.queueInputBuffer(index, 0, clipStartIndex - frameStartIndex, System.nanoTime(), 0);
                frameStartIndex = clipStartIndex;
            }

            // Every output that is ready is drained, with or without a new input: an output left
            // in the codec keeps its input buffer from coming back.
            index = mCodec.dequeueOutputBuffer(info, timeoutUs);
            while (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index >= 0) {
                    // setting true is telling system to
                    // render frame onto Surface
                    boolean doRender = (info.size != 0);
                    mCodec.releaseOutputBuffer(index, doRender);
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    int height = mCodec.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);
                    int width = mCodec.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
                    // The listener gets (height, width) and fires only when either changes.
                    if (height != lastHeight || width != lastWidth) {
                        lastHeight = height;
                        lastWidth =width;
                        if (onWindowOrientationChanged != null) {
                            onWindowOrientationChanged.setWindowOrientation(height, width);
                        }


                        Log.e("LivePlay", "------------------------> Comes from PC. width = " + height + " , height = " + width+","+lastHeight+","+lastWidth);
                    }
                }
                index = mCodec.dequeueOutputBuffer(info, timeoutUs);
            }
        }
    }

    /**
     * 解码,无优化过的。
     */
    private void decodeLoopOld(byte[] data) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long startMs = System.currentTimeMillis();

        byte[] clip = data;

        int size = clip.length;
        if (size == 0) {
            clip = dummyFrame;
        }

        int frameStartIndex = 0;
        while (size != 0 && frameStartIndex < size) {
            int clipStartIndex = findStartCode(marker0, clip, frameStartIndex + 2, size);
            if (clipStartIndex == -1) {
                clipStartIndex = size;
            }

            // 10000 µs = 10 ms wait for an input buffer.
            int index = mCodec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer buffer = mCodec.getInputBuffer(index);
                buffer.clear();
                buffer.put(clip, frameStartIndex, clipStartIndex - frameStartIndex);

                mCodec.queueInputBuffer(index, 0, clipStartIndex - frameStartIndex, 0, 0);

                int height = mCodec.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);

                int width = mCodec.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
                if (height != lastHeight || width != lastWidth) {
                    lastHeight = height;
                    lastWidth = width;
                    if (onWindowOrientationChanged != null) {
                        onWindowOrientationChanged.setWindowOrientation(height, width);
                    }

                    Log.e("LivePlay", "------------------------> Comes from PC. width = " + height + " , height = " + width+","+lastHeight+","+lastWidth);
                }

                index = mCodec.dequeueOutputBuffer(info, 10000);

                if (index >= 0) {
                    boolean doRender = (info.size != 0);
                    mCodec.releaseOutputBuffer(index, doRender);
                }
                frameStartIndex = clipStartIndex;
            }
        }
    }

    /**
     * For a ByteArrayInputStream reads available() bytes in one call; any other stream is read to
     * its end.
     */
    private byte[] getBytes(InputStream is) throws IOException {

        int len;
        int size = 1024;
        byte[] buf;

        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1)
                bos.write(buf, 0, len);
            buf = bos.toByteArray();
        }
        return buf;
    }

    /**
     * Linear scan of s for marker0 over [begin, end); a match must fit before end, so the last
     * start tried is end - 4; returns its index or -1.
     */
    private int findStartCode(byte[] t, byte[] s, int begin, int end) {
        if (marker0 == null || marker0.length < 4)
            return -1;
        while (begin < end && begin <= end - 4) {

            if (s[begin] == marker0[0] && s[begin + 1] == marker0[1] && s[begin + 2] == marker0[2] && s[begin + 3] == marker0[3]) {
                return begin;
            } else {
                begin++;
            }
        }
        return -1;
    }

    /**
     * Knuth-Morris-Pratt search of p in t over [begin, end) after a 1 ms sleep; returns the match
     * start or -1.
     */
    private int KMPMatch(byte[] p, byte[] t, int begin, int end) {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Log.e("[edu_cast]", "error=", e);
        }
        int[] lsp = computeLspTable(p);
        int j = 0; // index into pattern for comparison
        for (int i = begin; i < end; i++) {
            // Indexes: j for pattern and i for text.
            while (j > 0 && t[i] != p[j]) // Fall back in the pattern
            {
                j = lsp[j - 1]; // Strictly decreasing
            }
            if (t[i] == p[j]) // Characters match
            {
                j++; // Advance the pattern index
            }
            if (j == p.length) // Whole pattern is matched
            {
                return i - j + 1; // Return the beginning match coordinate
            }
        }
        return -1; // Failure
    }

    /**
     * lsp[i] is the length of the longest proper prefix of p[0..i] that is also its suffix; for 00
     * 00 00 01 it is {0, 1, 2, 0}; p must be non-empty.
     */
    private int[] computeLspTable(byte[] p) {
        int[] lsp = new int[p.length]; // The longest suffix-prefix table
        lsp[0] = 0; // Start value
        // Loop through the characters of the pattern
        for (int i = 1; i < p.length; i++) {
            // Start by assuming we're extending the previous LSP
            int j = lsp[i - 1];
            while (j > 0 && p[i] != p[j]) {
                j = lsp[j - 1];
            }
            if (p[i] == p[j]) {
                j++;
            }
            lsp[i] = j;
        }
        return lsp;
    }

    /**
     * Ends the run loop, partway through a clip too, and waits for it, so the codec is no longer
     * in use once this returns.
     */
    public void shutdown(){
        stopped = true;
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            Log.e(TAG,"Error:",e);
        }
    }
}
