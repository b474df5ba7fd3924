/*
 * Receives the video stream from the video socket held by ScreenRecorderCtrl's socket service and
 * passes each frame's payload to an OnAcceptBuffListener. The run loop reads each frame as a
 * 4-byte length, an 8-byte timestamp and the payload, all through readByte, which either fills the
 * whole span or throws. Stale frames are dropped. An IOException ends the thread and, unless
 * shutdown came first, reports a timeout to the controller's exception listener. shutdown clears
 * the same volatile flag that the loop and the error path check.
 */
package com.evdatec.screenrecoderlib.Thread;

import android.os.Environment;
import android.util.Log;

import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.listener.OnAcceptBuffListener;
import com.evdatec.screenrecoderlib.listener.OnAcceptTcpStateChangeListener;
import com.evdatec.screenrecoderlib.listener.OnReceiveCmdListener;
import com.evdatec.screenrecoderlib.util.ScreenUtils;
import com.evdatec.screenrecoderlib.util.TimeDiff;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 接收视频数据的线程。
 */
public class AcceptH264MsgThread extends Thread {

    private final String TAG ="AcceptH264MsgThread";
    /**
     * Volatile because shutdown writes it from another thread, while the loop, the catch block and
     * the finally read or clear it.
     */
    private volatile boolean startFlag=true;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Must be set before start, because each accepted frame calls it without a null check.
     */
    private OnAcceptBuffListener mOnAcceptBuffListener;
    private OnAcceptTcpStateChangeListener mOnTcpStateChangeListener;
    private OnReceiveCmdListener mOnReceiveListener;

    private static String sdCard = Environment
            .getExternalStorageDirectory().getAbsolutePath();

    public AcceptH264MsgThread(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        setName("AcceptH264MsgThread");
    }

    public void setOnAcceptBufferListener(OnAcceptBuffListener onAcceptBuffListener) {
        mOnAcceptBuffListener = onAcceptBuffListener;
    }

    public void setOnAcceptTcpStateListener(OnAcceptTcpStateChangeListener onTcpStateChangeListener) {
        mOnTcpStateChangeListener = onTcpStateChangeListener;
    }

    public void setOnReceiveListener(OnReceiveCmdListener onReceiveListener) {
        mOnReceiveListener = onReceiveListener;
    }

    @Override
    public void run() {
        super.run();

        // The stream is taken from the controller's video socket, not from the streams given to
        // the constructor.
        InputStream dataInputStream = null;
        TimeDiff timeD = new TimeDiff();
        long delayMs = 0;
        try {


            Log.i("[tongp]", "run 001");
            Socket socketVideo = ScreenRecorderCtrl.getInstance().getSocketService().getSocketVideo();
            dataInputStream = socketVideo.getInputStream();

            // The length counts the timestamp and the payload but not itself, so a length of 1008
            // means 8 timestamp bytes and then 1000 payload bytes.
            byte[] lengthBytes = new byte[4];
            byte[] timeBytes = new byte[8];

            // 收到的消息不包含头部4个字节（长度4）的长度
            byte[] frameBuff = new byte[1024 * 1024 * 5];// 5M
            int dataLen = 0;

            while (startFlag) {
                if (socketVideo.isClosed()) {
                    Log.i("[tongp]","sckt is closed.");
                    break;
                }

                // false here only means readByte caught a RuntimeException, and the loop then
                // starts over with a fresh length read.
                boolean isOk = readByte(dataInputStream, lengthBytes, 0, lengthBytes.length);
                if (!isOk) {

                    Log.i("[tongp]","readByte, false01, isOk="+isOk+", localport="+socketVideo.getLocalPort());

                    continue;
                }
                dataLen = ScreenUtils.bytesToInt(lengthBytes);
                // The length must cover at least the 8-byte timestamp and stay below the 5 MB
                // buffer; past that nothing tells where the next frame starts, so the stream is
                // given up as broken.
                if (dataLen < timeBytes.length || dataLen >= frameBuff.length) {
                    Log.i("[tongp]","readByte, false02, dataLen="+dataLen);
                    throw new IOException("frame length " + dataLen);
                }
                isOk = readByte(dataInputStream, timeBytes, 0, timeBytes.length);
                if (!isOk) {

                    Log.i("[tongp]","readByte, false03");

                    continue;
                }

                // 读取剩余部分，长度存在于lengthBytes字节中
                int len = dataLen - timeBytes.length;
                isOk = readByte(dataInputStream, frameBuff, 0, len);
                if (!isOk) {

                    Log.i("[tongp]","readByte, false04");

                    continue;
                }

                // Frames whose delay against their sender timestamp exceeds 500 ms are dropped
                // only after being read in full, so the next read still starts at a length field.
                delayMs = timeD.delayMs_unified(ScreenUtils.bytesToLong(timeBytes));
                if (delayMs > 500) {

                	Log.i("[tongp]","[AcceptH264MsgThread]delayMs="+delayMs+",discarded.");

                    continue;
                }
                // frameBuff is reused for the next frame, so the listener must use or copy bytes
                // 0..len before it returns.
                mOnAcceptBuffListener.acceptBuff(frameBuff, 0, len);
            }

        } catch (IOException e) {
            // Reached on end of stream, the 2 s fill timeout, a bad length or any other I/O
            // failure, after which the thread ends.
            Log.e("[edu_cast]", "error=", e);
            if (dataInputStream != null)
                try {
                    dataInputStream.close();
                } catch (IOException e1) {
                    Log.e("[edu_cast]", "error=", e1);
                }

            // After shutdown the error is only the socket being closed, and no one is told.
            if (startFlag && ScreenRecorderCtrl.getInstance().getExceptionDetailsListener() != null) {
                ScreenRecorderCtrl.getInstance().getExceptionDetailsListener().detailTimeoutException();
            }
        } finally {
            // Cleared on every exit, so the flag also shows that the reader is no longer running.
            startFlag=false;
        }
    }

    public void shutdown() {
        // The loop only sees the flag between frames, so a read in progress ends only when it
        // returns or throws.
        this.startFlag=false;
        interrupt();
    }

    /**
     * Returns true when both are null or are the same array. Otherwise only the first
     * min(a.length, b.length) bytes are compared, so {1,2} and {1,2,3} count as equal, and an
     * empty array equals any array.
     */
    public static boolean comparebyte(byte[] a, byte[] b) {
        boolean bl = true;
        if (a == null && b == null)
            bl = true;
        else if (a == null || b == null)
            bl = false;
        else if (a == b)
            bl = true;
        else {
            for (int i = 0; i < a.length; i++) {
                if (i >= b.length) {
                    break;
                }
                if (a[i] != b[i]) {
                    bl = false;
                    break;
                }
            }
        }
        return bl;
    }

    /**
     * Fills exactly size bytes from offset. A stream that ends or breaks, or a fill that takes 2 s
     * (checked only between reads), throws, since the rest would be read as the next frame; any
     * other exception is swallowed as false.
     */
    private boolean readByte(InputStream mInputStream, byte[] buffer, int offset, int size) throws IOException {
        try {

            // Writing starts at offset and advances by each read's count, so the bytes land in
            // buffer[offset, offset+size).
            int bytereadCount = offset;

            int remainderCount = size;

            int readCount = 0;

            long t1 = System.currentTimeMillis();
            // Holding the stream's monitor keeps other code that synchronizes on the same stream
            // from reading in the middle of this fill.
            synchronized (mInputStream) {
                while (remainderCount > 0) {
                    if (System.currentTimeMillis() - t1 >= 2 * 1000) {

                        Log.i("[edu_cast]","readByte, timeout 2 sec");

                        throw new SocketTimeoutException("readByte, timeout 2 sec");
                    }
                    // At end of stream read returns -1: the PC has closed the video connection.
                    readCount = mInputStream.read(buffer, bytereadCount, remainderCount);
                    if (readCount < 0) {
                        throw new EOFException("video connection closed");
                    }
                    // A read of 0 leaves the counters unchanged, and the loop retries until the
                    // timeout check fires.
                    if (readCount > 0) {
                        bytereadCount += readCount;
                        remainderCount -= readCount;
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e("[edu_cast]", "error=", e);
            return false;
        }

        return true;
    }

}
