package com.lanlefen.usbfusion.core.HackDecoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.lanlefen.usbfusion.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes an H.264 elementary stream, submitted NAL unit by NAL unit, with MediaCodec straight
 * into the render target Surface. A renderer thread releases each decoded frame to the Surface and
 * reports its pts through DecodeCallback.
 * Order of use: setRenderTarget, setup, start, submitDecodeUnit..., stop, cleanup.
 */
public class MediaCodecDecoderRenderer {
    private static final String TAG = "MediaCodecDecoder";

    private static final int VIDEO_FORMAT_H264 = 1;
    private static final int BUFFER_TYPE_SPS = 1;
    private static final int BUFFER_TYPE_PPS = 2;

    // How long a unit waits for a free input buffer before it is dropped.
    private static final long INPUT_TIMEOUT_US = 100000;
    // How often the renderer thread looks at the stop flag while no frame comes out.
    private static final long OUTPUT_TIMEOUT_US = 50000;

    public interface DecodeCallback {
        /**
         * Called on the renderer thread right after the frame with this pts (microseconds, as
         * submitted) was released to the Surface.
         */
        void waitFrameConsumed(long ptsUs);
    }

    private final boolean lowLatency;
    private final DecodeCallback callback;
    private volatile Surface renderTarget;
    private volatile MediaCodec videoDecoder;
    private Thread rendererThread;
    private volatile boolean stopping;
    private boolean started;

    /**
     * lowLatency asks the decoder to output each frame as soon as it is decoded, where it can.
     */
    public MediaCodecDecoderRenderer(boolean lowLatency, DecodeCallback callback) {
        this.lowLatency = lowLatency;
        this.callback = callback;
    }

    /**
     * Before setup this only records the Surface; on a configured decoder it switches the output
     * at once (Android 6 and later).
     */
    public void setRenderTarget(Surface renderTarget) {
        this.renderTarget = renderTarget;
        MediaCodec decoder = videoDecoder;
        if (decoder == null || renderTarget == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                decoder.setOutputSurface(renderTarget);
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.e(TAG, "setOutputSurface failed: " + e);
            }
        } else {
            Log.w(TAG, "output surface can only change at the next setup");
        }
    }

    /**
     * videoFormat 1 is H.264. fps 0 leaves the frame rate to the stream. On failure the decoder
     * stays unset and later calls do nothing.
     */
    public void setup(int videoFormat, int width, int height, int fps) {
        if (videoFormat != VIDEO_FORMAT_H264) {
            Log.e(TAG, "unsupported video format " + videoFormat);
            return;
        }
        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaCodecInfo decoderInfo = MediaCodecHelper.findFirstDecoder(mime);

        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        if (fps > 0) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        }
        // A unit is at most one raw YUV420 frame in size, the bound the caller's copy buffer has.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height * 3 / 2);
        if (lowLatency) {
            MediaCodecHelper.setDecoderLowLatencyOptions(format, decoderInfo, mime);
        }

        MediaCodec decoder = null;
        try {
            decoder = decoderInfo != null ? MediaCodec.createByCodecName(decoderInfo.getName())
                    : MediaCodec.createDecoderByType(mime);
            decoder.configure(format, renderTarget, null, 0);
            videoDecoder = decoder;
            Log.d(TAG, "setup " + width + "x" + height + " decoder "
                    + (decoderInfo != null ? decoderInfo.getName() : mime));
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "decoder setup failed: " + e);
            if (decoder != null) {
                decoder.release();
            }
            videoDecoder = null;
        }
    }

    public void start() {
        final MediaCodec decoder = videoDecoder;
        if (decoder == null) {
            return;
        }
        try {
            decoder.start();
        } catch (IllegalStateException e) {
            Log.e(TAG, "decoder start failed: " + e);
            return;
        }
        started = true;
        stopping = false;
        rendererThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderLoop(decoder);
            }
        }, "Video - Renderer");
        rendererThread.setPriority(Thread.MAX_PRIORITY);
        rendererThread.start();
    }

    private void renderLoop(MediaCodec decoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!stopping) {
            try {
                int index = decoder.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US);
                if (index >= 0) {
                    decoder.releaseOutputBuffer(index, true);
                    callback.waitFrameConsumed(info.presentationTimeUs);
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.d(TAG, "output format " + decoder.getOutputFormat());
                }
            } catch (IllegalStateException e) {
                // Also thrown when stop() wins the race with dequeueOutputBuffer.
                if (!stopping) {
                    Log.e(TAG, "renderer thread ends: " + e);
                }
                break;
            }
        }
    }

    /**
     * type: 1 SPS and 2 PPS (given to the decoder as codec config), 0 picture data. Each unit
     * starts with its start code. data is copied before this returns.
     */
    public void submitDecodeUnit(byte[] data, int len, int type, int frameNumber, int frameType, long ptsUs) {
        MediaCodec decoder = videoDecoder;
        if (decoder == null || !started) {
            return;
        }
        int flags = (type == BUFFER_TYPE_SPS || type == BUFFER_TYPE_PPS) ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0;
        try {
            int index = decoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index < 0) {
                Log.w(TAG, "no input buffer, unit dropped: type " + type + " pts " + ptsUs);
                return;
            }
            ByteBuffer buffer = decoder.getInputBuffer(index);
            if (buffer == null || len > buffer.capacity()) {
                // The buffer goes back empty so the decoder does not lose it.
                Log.w(TAG, "unit of " + len + " bytes does not fit, dropped: type " + type);
                decoder.queueInputBuffer(index, 0, 0, ptsUs, 0);
                return;
            }
            buffer.clear();
            buffer.put(data, 0, len);
            decoder.queueInputBuffer(index, 0, len, ptsUs, flags);
        } catch (IllegalStateException e) {
            Log.e(TAG, "submitDecodeUnit failed: " + e);
        }
    }

    /**
     * Ends the renderer thread, then stops the decoder. Must not run on the renderer thread.
     */
    public void stop() {
        stopping = true;
        if (rendererThread != null) {
            try {
                rendererThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rendererThread = null;
        }
        MediaCodec decoder = videoDecoder;
        if (decoder != null && started) {
            try {
                decoder.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "decoder stop failed: " + e);
            }
        }
        started = false;
    }

    /**
     * Frees the decoder. Call after stop.
     */
    public void cleanup() {
        MediaCodec decoder = videoDecoder;
        videoDecoder = null;
        if (decoder != null) {
            decoder.release();
        }
    }
}
