package com.evnoto.motionpicture.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A control point of the picture. A motion handle moves from its start point to its end point
 * during the loop; a locked handle (a stabilize point, or a corner of the picture) never moves.
 * The current point is where the handle is drawn now.
 */
public class Handle {
    private static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStyle(Paint.Style.FILL);
    }

    private long id = -1;
    private float x1, y1, x2, y2;
    private float x, y;
    private boolean locked;
    private boolean selected;

    public Handle(float x, float y, boolean locked) {
        this(x, y, x, y);
        this.locked = locked;
    }

    public Handle(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x = x1;
        this.y = y1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getStartX() {
        return x1;
    }

    public float getStartY() {
        return y1;
    }

    public float getEndX() {
        return x2;
    }

    public float getEndY() {
        return y2;
    }

    public void setEnd(float x, float y) {
        this.x2 = x;
        this.y2 = y;
    }

    public void moveTo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public float distanceTo(Handle other) {
        return (float) Math.hypot(other.x - x, other.y - y);
    }

    public boolean isNear(Handle other, double distance) {
        return distanceTo(other) <= distance;
    }

    /**
     * A copy with every point multiplied by factor, for rendering the picture at another size.
     */
    public Handle scaled(float factor) {
        Handle h = new Handle(x1 * factor, y1 * factor, x2 * factor, y2 * factor);
        h.moveTo(x * factor, y * factor);
        h.locked = locked;
        return h;
    }

    /**
     * The motion arrow from the start point to the end point. scale multiplies the line sizes,
     * so a caller passing 1/zoom keeps them the same size on screen.
     */
    public void drawLine(Canvas canvas, int alpha, float scale) {
        if (locked) {
            return;
        }
        linePaint.setColor(selected ? Color.CYAN : Color.parseColor("#f7c63e"));
        linePaint.setAlpha(alpha);
        linePaint.setStrokeWidth(2f * scale);
        canvas.drawLine(x1, y1, x2, y2, linePaint);
        double angle = Math.atan2(y2 - y1, x2 - x1);
        float head = 8f * scale;
        for (double side : new double[]{Math.PI * 5 / 6, -Math.PI * 5 / 6}) {
            canvas.drawLine(x2, y2, x2 + (float) (head * Math.cos(angle + side)),
                    y2 + (float) (head * Math.sin(angle + side)), linePaint);
        }
    }

    /**
     * The start point and, for a motion handle, the end point. Stabilize points are red, selected
     * handles cyan.
     */
    public void drawPoints(Canvas canvas, int alpha, float scale) {
        float radius = 4f * scale;
        pointPaint.setColor(selected ? Color.CYAN : locked ? Color.RED : Color.WHITE);
        pointPaint.setAlpha(alpha);
        canvas.drawCircle(x1, y1, locked ? radius * 1.5f : radius, pointPaint);
        if (!locked) {
            pointPaint.setColor(selected ? Color.CYAN : Color.parseColor("#f7c63e"));
            pointPaint.setAlpha(alpha);
            canvas.drawCircle(x2, y2, radius, pointPaint);
        }
    }
}
