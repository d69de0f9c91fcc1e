package com.evnoto.motionpicture.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Shows an enlarged part of a source bitmap around a point: twice the view's size, divided by the
 * editor's zoom.
 */
public class MagnifyingImageview extends AppCompatImageView {
    private Bitmap source;
    private float zoom = 1f;

    public MagnifyingImageview(Context context) {
        this(context, null);
    }

    public MagnifyingImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setSource(Bitmap source, float zoom) {
        this.source = source;
        this.zoom = zoom > 0 ? zoom : 1f;
    }

    /**
     * x and y are in source pixels; the shown square is clamped to the bitmap.
     */
    public void moveTo(float x, float y) {
        if (source == null) {
            return;
        }
        int viewSize = getWidth() > 0 ? getWidth() : 200;
        int side = Math.max(1, Math.round(viewSize / 2f / zoom));
        int w = Math.min(side, source.getWidth());
        int h = Math.min(side, source.getHeight());
        int left = Math.max(0, Math.min(Math.round(x - w / 2f), source.getWidth() - w));
        int top = Math.max(0, Math.min(Math.round(y - h / 2f), source.getHeight() - h));
        setImageBitmap(Bitmap.createBitmap(source, left, top, w, h));
    }
}
