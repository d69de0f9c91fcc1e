package com.evnoto.motionpicture.model;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

/**
 * A triangular tile of the picture between three handles. It draws the part of the source that
 * lies between the handles' start points at the place where the handles are now.
 */
public class Tile {
    private final Handle first;
    private final Handle second;
    private final Handle third;
    private Bitmap source;

    public Tile(Bitmap source, Handle first, Handle second, Handle third) {
        this.source = source;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Two tiles over the whole picture, split along the diagonal, with locked corners.
     */
    public static List<Tile> createInitialTiles(Bitmap source) {
        float w = source.getWidth();
        float h = source.getHeight();
        Handle topLeft = new Handle(0, 0, true);
        Handle topRight = new Handle(w, 0, true);
        Handle bottomRight = new Handle(w, h, true);
        Handle bottomLeft = new Handle(0, h, true);
        List<Tile> tiles = new ArrayList<>();
        tiles.add(new Tile(source, topLeft, topRight, bottomRight));
        tiles.add(new Tile(source, topLeft, bottomRight, bottomLeft));
        return tiles;
    }

    public Handle getFirst() {
        return first;
    }

    public Handle getSecond() {
        return second;
    }

    public Handle getThird() {
        return third;
    }

    private static float cross(Handle o, Handle a, Handle b) {
        return (a.getX() - o.getX()) * (b.getY() - o.getY()) - (a.getY() - o.getY()) * (b.getX() - o.getX());
    }

    /**
     * True when p lies inside the triangle or on its sides.
     */
    public boolean contains(Handle p) {
        float d1 = cross(first, second, p);
        float d2 = cross(second, third, p);
        float d3 = cross(third, first, p);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    /**
     * True when p lies strictly inside the circle through the three corners.
     */
    public boolean covers(Handle p) {
        double ax = first.getX(), ay = first.getY();
        double bx = second.getX(), by = second.getY();
        double cx = third.getX(), cy = third.getY();
        double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
        if (d == 0) {
            return false;
        }
        double a2 = ax * ax + ay * ay, b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
        double ux = (a2 * (by - cy) + b2 * (cy - ay) + c2 * (ay - by)) / d;
        double uy = (a2 * (cx - bx) + b2 * (ax - cx) + c2 * (bx - ax)) / d;
        double r = Math.hypot(ax - ux, ay - uy);
        return Math.hypot(p.getX() - ux, p.getY() - uy) < r - 1e-6;
    }

    private boolean hasCorner(Handle h) {
        return first == h || second == h || third == h;
    }

    public boolean hasEdge(Handle start, Handle end) {
        return hasCorner(start) && hasCorner(end);
    }

    /**
     * The side this tile has in common with other, or null when they share none.
     */
    public Edge getSharedEdge(Tile other) {
        List<Handle> shared = new ArrayList<>();
        for (Handle h : new Handle[]{first, second, third}) {
            if (other.hasCorner(h)) {
                shared.add(h);
            }
        }
        return shared.size() == 2 ? new Edge(shared.get(0), shared.get(1)) : null;
    }

    /**
     * The corner that is not on the edge.
     */
    public Handle getOppositePoint(Edge edge) {
        for (Handle h : new Handle[]{first, second, third}) {
            if (h != edge.start && h != edge.end) {
                return h;
            }
        }
        return null;
    }

    /**
     * The angle, in radians, at the corner facing the edge.
     */
    public double getOppositeAngle(Edge edge) {
        Handle o = getOppositePoint(edge);
        double ax = edge.start.getX() - o.getX(), ay = edge.start.getY() - o.getY();
        double bx = edge.end.getX() - o.getX(), by = edge.end.getY() - o.getY();
        return Math.abs(Math.atan2(ax * by - ay * bx, ax * bx + ay * by));
    }

    public boolean isDrawable() {
        return source != null && Math.abs(cross(first, second, third)) > 1e-3f
                && Math.abs((second.getStartX() - first.getStartX()) * (third.getStartY() - first.getStartY())
                - (second.getStartY() - first.getStartY()) * (third.getStartX() - first.getStartX())) > 1e-3f;
    }

    /**
     * Draws the source triangle at the start points where the handles are now: the source through
     * an affine map, filling the triangle without anti-aliasing, so neighbouring tiles meet with no
     * seam and no overlap.
     */
    public void draw(Canvas canvas, Bitmap.Config config) {
        float[] from = {first.getStartX(), first.getStartY(), second.getStartX(), second.getStartY(),
                third.getStartX(), third.getStartY()};
        float[] to = {first.getX(), first.getY(), second.getX(), second.getY(), third.getX(), third.getY()};
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(from, 0, to, 0, 3)) {
            return;
        }
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        Path path = new Path();
        path.moveTo(to[0], to[1]);
        path.lineTo(to[2], to[3]);
        path.lineTo(to[4], to[5]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Lets go of the source picture; the corners stay readable.
     */
    public void release() {
        source = null;
    }

    public void setSource(Bitmap source) {
        this.source = source;
    }
}
