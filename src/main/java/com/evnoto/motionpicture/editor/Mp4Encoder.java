/*
 * Encodes bitmaps as H.264 video through jcodec's SequenceEncoder at a fixed, whole-number frame
 * rate. Each frame is scaled to the size given at construction and copied into a jcodec RGB
 * picture. finish completes the file, while release only closes the channel.
 */
package com.evnoto.motionpicture.editor;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/**
 * Writes frames to an H.264 MP4 file through jcodec. Width and height must be even.
 */
public class Mp4Encoder {
    private final SeekableByteChannel channel;
    private final SequenceEncoder encoder;
    private final int width;
    private final int height;
    /**
     * Allocated once for width times height pixels and reused for every frame.
     */
    private final int[] pixels;

    public Mp4Encoder(File file, int width, int height, float fps, int durationMs) throws IOException {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        channel = NIOUtils.writableChannel(file);
        // The frame rate is rounded to a whole number: 20f gives 20/1, and 29.97f gives 30/1.
        encoder = new SequenceEncoder(channel, Rational.R(Math.round(fps), 1), Format.MOV, Codec.H264, null);
    }

    public void addFrame(Bitmap bitmap) throws IOException {
        // Frames of any size are scaled to the encoder's size, so the pixels buffer always fits
        // exactly.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // jcodec keeps 8-bit samples as signed bytes shifted down by 128, so 255 becomes 127
            // and 0 becomes -128.
            rgb[i * 3] = (byte) (((c >> 16) & 0xff) - 128);
            rgb[i * 3 + 1] = (byte) (((c >> 8) & 0xff) - 128);
            rgb[i * 3 + 2] = (byte) ((c & 0xff) - 128);
        }
        encoder.encodeNativeFrame(picture);
    }

    public void finish() throws IOException {
        encoder.finish();
    }

    /** Closes the file without finishing it, after a failed export. */
    public void release() {
        NIOUtils.closeQuietly(channel);
    }
}
