/*
 * Displays a drawable scaled to fit and centred in the view, then applies a user zoom and pan on
 * top by composing two matrices into the image matrix. updateFit recomputes the fit when the view
 * size or the drawable's intrinsic size changes, and updateMatrix rebuilds the image matrix as fit
 * followed by user transform, so points mapped through getImageMatrix reflect both. Gestures are
 * read in dispatchTouchEvent only while zoom is activated. Zoom stays between 1 and 8, and
 * returning to 1 also drops the pan.
 */
package com.evnoto.motionpicture.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Shows its bitmap fitted and centred, through its own image matrix so callers can map touches
 * with getImageMatrix. While zoom is activated, pinch zooms about the fingers and one finger pans.
 */
public class ZoomImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 8f;

    private final Matrix fitMatrix = new Matrix();
    /**
     * Zoom and pan, applied in view coordinates after the fit.
     */
    private final Matrix userMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener scaleListener;
    private boolean zoomActivated;
    private float zoom = 1f;
    private float lastX;
    private float lastY;
    /**
     * Intrinsic size the fit was last computed for; setImageDrawable compares against it so
     * setting a drawable of the same size keeps the current fit.
     */
    private int drawableWidth;
    private int drawableHeight;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new zoom is clamped first and the applied factor derived from it, so
                // userMatrix never scales past the bounds. Example: zoom 7 with a scale factor of
                // 1.5 gives newZoom 8 and a factor of about 1.14.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                // At zoom 1 the whole user matrix is cleared, pan included, so the picture returns
                // exactly to its fitted place.
                if (zoom == 1f) {
                    userMatrix.reset();
                } else {
                    userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                }
                updateMatrix();
                if (scaleListener != null) {
                    scaleListener.onScale(detector);
                }
                return true;
            }
        });
        updateFit();
    }

    public void setzoomActivated(boolean zoomActivated) {
        this.zoomActivated = zoomActivated;
    }

    public float getZoomScale() {
        return zoom;
    }

    public void resetZoom() {
        zoom = 1f;
        userMatrix.reset();
        updateMatrix();
    }

    public void setScaleListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        scaleListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Handled here, not in onTouchEvent, because the editor's touch listener consumes events.
        if (zoomActivated) {
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // With two pointers down, the one that stays is at index 1 when index 0 lifts
                    // and at 0 otherwise; panning resumes from it, so the next move does not jump.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Pans only with one finger, no pinch in progress and zoom above 1; the last
                    // position is updated either way so a later pan starts from the current point.
                    if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && zoom > 1f) {
                        userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        updateMatrix();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                default:
                    break;
            }
        }
        // Events are passed on whether or not zoom is active, so the editor's own touch handling
        // still receives them.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        int w = drawable != null ? drawable.getIntrinsicWidth() : 0;
        int h = drawable != null ? drawable.getIntrinsicHeight() : 0;
        // Null during the super constructor; the constructor fits once it is done.
        if (userMatrix != null && (w != drawableWidth || h != drawableHeight)) {
            updateFit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFit();
    }

    private void updateFit() {
        Drawable d = getDrawable();
        drawableWidth = d != null ? d.getIntrinsicWidth() : 0;
        drawableHeight = d != null ? d.getIntrinsicHeight() : 0;
        fitMatrix.reset();
        int w = getWidth();
        int h = getHeight();
        if (drawableWidth > 0 && drawableHeight > 0 && w > 0 && h > 0) {
            // The smaller ratio keeps the whole image inside the view, and the spare space is
            // split evenly on both sides. Example: a 120x90 image in a 480x480 view gives s 4, a
            // 480x360 picture and a vertical offset of 60.
            float s = Math.min((float) w / drawableWidth, (float) h / drawableHeight);
            fitMatrix.setScale(s, s);
            fitMatrix.postTranslate((w - drawableWidth * s) / 2f, (h - drawableHeight * s) / 2f);
        }
        updateMatrix();
    }

    private void updateMatrix() {
        // Copying fitMatrix and post-concatenating userMatrix applies zoom and pan in view
        // coordinates after the fit.
        Matrix m = new Matrix(fitMatrix);
        m.postConcat(userMatrix);
        setImageMatrix(m);
    }
}
