/*
 * Records bitmaps as an MP4. The constructor starts an H.264 MediaCodec and opens a MediaMuxer;
 * writeBmp turns each bitmap into NV12, queues it timed from the first frame and drains output
 * into the muxer; realese ends the stream and frees both. The muxer gets its track only when the
 * encoder reports its output format, so nothing is written before that. No method is synchronized.
 */
package com.syvolio.earwish.net;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes bitmaps to H.264 with the phone's encoder and writes them into an MP4 file.
 */
public class AvcEncoder {
    private static final String TAG = "AvcEncoder";
    private static final String MIME = "video/avc";
    /**
     * Only declared to the encoder; presentation times come from the caller's timestamps.
     */
    private static final int FRAME_RATE = 15;
    private static final long TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the output format arrives; realese stops the muxer only once it is set.
     */
    private int track = -1;
    private long firstTimestamp = -1;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * The sizes are taken down to even numbers, as YUV 4:2:0 needs.
     */
    public AvcEncoder(int width, int height, String path) {
        // & ~1 clears the lowest bit: 641 becomes 640.
        this.width = width & ~1;
        this.height = height & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // 640 x 480 asks for 1228800 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // codec or muxer then stays null, and writeBmp only counts time.
            Log.e(TAG, "encoder not started", e);
        }
    }

    /**
     * Encodes one frame taken at timestamp (ms) and returns the milliseconds recorded since the
     * first frame.
     */
    public long writeBmp(Bitmap bitmap, long timestamp) {
        if (firstTimestamp < 0) {
            firstTimestamp = timestamp;
        }
        long recorded = timestamp - firstTimestamp;
        if (codec == null || muxer == null) {
            return recorded;
        }
        // Waits up to 10 ms for an input buffer; without one this frame is dropped, yet output is
        // still drained.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            byte[] yuv = toNv12(bitmap);
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(yuv);
            // Microseconds: 66 ms after the first frame becomes 66000.
            codec.queueInputBuffer(index, 0, yuv.length, recorded * 1000, 0);
        }
        drain(false);
        return recorded;
    }

    /**
     * Ends the stream, then frees codec and muxer.
     */
    public void realese() {
        if (codec != null) {
            // The end of stream needs an input buffer too; if none frees up, the final drain is
            // skipped.
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            codec.stop();
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            // A muxer that never started would throw on stop.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Moves what the encoder has made into the muxer; at the end, until the end of the stream.
     */
    private void drain(boolean end) {
        // At the end, more than 100 empty polls of 10 ms, about a second, give up.
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // Other negative codes, and empty polls while ending, go round the loop again.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // Config data already travels in the output format given to addTrack, so it is not
                // written as a sample.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (track >= 0 && !config && info.size > 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && (!end || ++waits > 100)) {
                // Nothing more for now; at the end the encoder gets a second to finish.
                return;
            }
        }
    }

    /**
     * ARGB pixels to YUV 4:2:0 with interleaved U and V (NV12), BT.601.
     */
    private byte[] toNv12(Bitmap bitmap) {
        // A bitmap of another size is scaled, since the planes assume exactly width by height.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // 640 x 480 gives 307200 Y bytes plus 153600 UV bytes, 460800 in all.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                // White: (220*255+128)>>8 is 219, plus 16 gives 235; black gives 16.
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U,V pair per 2 by 2 block, taken from its top-left pixel.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    // Grey gives 128 in both, since each row's coefficients sum to zero.
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
