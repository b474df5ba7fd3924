package com.evdatec.cast;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Stands in for the host's screen compositor, which Robolectric lacks: while an encoder's input
 * surface is in use, a "screen" of SCREEN bytes is drawn into it every 40 ms. Two rules of
 * Android's codecs that the shadow lacks: a callback set even after configure makes the codec
 * asynchronous, and an encoder configured for surface input takes no byte buffers. The rest is
 * Robolectric's MediaCodec shadow (the encoder given with addEncoder).
 */
@Implements(MediaCodec.class)
public class ShadowScreenCodec extends ShadowMediaCodec {
    static final int SCREEN = 1000;
    private volatile boolean drawing;

    @Implementation
    protected Surface createInputSurface() {
        drawing = true;
        Thread compositor = new Thread(() -> {
            long pts = 0;
            while (drawing) {
                int index = super.native_dequeueInputBuffer(40000);
                if (index >= 0) {
                    ByteBuffer in = getBuffer(true, index);
                    in.clear();
                    in.put(new byte[SCREEN]);
                    native_queueInputBuffer(index, 0, SCREEN, pts += 40000, 0);
                }
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "compositor");
        compositor.setDaemon(true);
        compositor.start();
        return null;
    }

    @Implementation
    protected void native_setCallback(MediaCodec.Callback callback) {
        super.native_setCallback(callback);
        ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", callback != null);
    }

    @Implementation
    protected int native_dequeueInputBuffer(long timeoutUs) {
        if (getInputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT, 0)
                == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
            throw new IllegalStateException("input comes from the input surface");
        }
        return super.native_dequeueInputBuffer(timeoutUs);
    }

    @Implementation
    protected void native_stop() {
        drawing = false;
    }

    @Implementation
    protected void native_release() {
        drawing = false;
    }
}
