// Stand-in for the AnimatedCircleLoadingView library: a plain arc with the percentage in the middle.
package com.github.jlmd.animatedcircleloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedCircleLoadingView extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int percent;

    public AnimatedCircleLoadingView(Context context) {
        this(context, null);
    }

    public AnimatedCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(Color.LTGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(0xFF2196F3);
        text.setColor(Color.DKGRAY);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** Starts the view: visible, at 0%. */
    public void a() {
        percent = 0;
        setVisibility(VISIBLE);
        invalidate();
    }

    /** Main thread only. */
    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = (size - stroke) / 2;
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        text.setTextSize(size / 5);
        canvas.drawCircle(cx, cy, r, track);
        // Draws a still arc and number on each draw, without the library view's animation.
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90, 360f * percent / 100, false, arc);
        canvas.drawText(percent + "%", cx, cy - (text.ascent() + text.descent()) / 2, text);
    }
}
