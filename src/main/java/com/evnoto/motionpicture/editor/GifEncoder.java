package com.evnoto.motionpicture.editor;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes frames to an animated GIF that loops forever. The GIF takes the size of the first frame.
 * Each pixel is mapped to a 6x6x6 colour cube, so the library needs no quantizing or dithering.
 */
public class GifEncoder {
    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;
    private final ImageOptions options = new ImageOptions();

    public void setFrameRate(float fps) {
        options.setDelay(Math.round(1000f / fps), TimeUnit.MILLISECONDS);
    }

    public void start(OutputStream out) {
        this.out = out;
    }

    public void addFrame(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (encoder == null) {
            encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, 0);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = level(c >> 16) << 16 | level(c >> 8) << 8 | level(c);
        }
        encoder.addImage(pixels, width, options);
    }

    private static int level(int v) {
        return ((v & 0xff) * 5 + 127) / 255 * 51;
    }

    public void finish() throws IOException {
        if (encoder != null) {
            encoder.finishEncoding();
        }
    }
}
