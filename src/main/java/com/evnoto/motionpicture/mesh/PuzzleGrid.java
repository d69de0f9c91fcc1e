package com.evnoto.motionpicture.mesh;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evnoto.motionpicture.model.Edge;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Tile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 이 클라스는 원본그림을 Tile들로 나누고 조종점을 추가할때마다 Tile들을 다시 나눈다.
 *
 * 객체는 Tile목록으로 그림을 렌더링한다.
 */
public class PuzzleGrid {
    private Bitmap source; /* 원본화면 */
    private List<Handle> handles; /* 추가된 조종점 */
    private List<Tile> tiles; /* Tile 목록 */

    public PuzzleGrid(Bitmap source) {
        // Iterators see a snapshot, so render and releaseTiles can walk the list while tiles
        // change without ConcurrentModificationException. Each change copies the whole list.
        handles = new CopyOnWriteArrayList<Handle>();
        tiles = new CopyOnWriteArrayList<Tile>();
        this.source = source;
        this.tiles.addAll(Tile.createInitialTiles(source));
    }

    private Tile findNeighbor(Tile owner, Edge edge) {
        for (Tile tile : this.tiles) {
            if (!tile.equals(owner)) {
                if (tile.hasEdge(edge.start, edge.end)) {
                    return tile;
                }
            }
        }
        return null;
    }

    private List<Tile> flipTiles(Tile tile1, Tile tile2) {
        List<Tile> newTiles = new CopyOnWriteArrayList<Tile>();
        this.tiles.remove(tile1);
        this.tiles.remove(tile2);
        tile1.release();
        tile2.release();

        // The two removed tiles are still read here after release(). Their shared edge and corner
        // handles must stay readable once released.
        Edge sharedEdge = tile1.getSharedEdge(tile2);
        Handle outerPoint = tile1.getOppositePoint(sharedEdge);
        Handle outerPoint2 = tile2.getOppositePoint(sharedEdge);

        // The flip swaps the diagonal. If the shared edge was B-D and the outer corners are A and
        // C, the result is tiles (A,B,C) and (A,D,C).
        Tile t1 = new Tile(this.source, outerPoint, sharedEdge.start,
            outerPoint2);

        Tile t2 = new Tile(this.source, outerPoint, sharedEdge.end,
            outerPoint2);
        this.tiles.add(t1);
        this.tiles.add(t2);
        newTiles.add(t1);
        newTiles.add(t2);

        return newTiles;
    }

    private void subdivide(Handle handle, Tile tile, Edge edge) {
        Tile neighbor = findNeighbor(tile, edge);
        if (neighbor != null) {
            Handle p3 = neighbor.getOppositePoint(edge);

            // A neighbour exists only if another tile shares this edge; a null result is what ends
            // the recursion. After a flip, only the two edges facing away from the handle are checked
            // again, so each call works outward from the new handle.
            double oppositeAngles = tile.getOppositeAngle(edge) + neighbor.getOppositeAngle(edge);

            /* 마주보는 각의 합이 PI를 넘으면 공유변을 뒤집고 다시 나눈다. */
            if (covers(tile, p3) || (oppositeAngles > Math.PI)) {
                List<Tile> flippedTiles = flipTiles(neighbor, tile);
                Edge intersectEdge = new Edge(handle, p3);
                // After the flip, np1 and np2 are the two ends of the old shared edge. In tile
                // ABC/ACD terms, the edges from them to p3 are the ones now opposite the handle.
                Handle np1 = flippedTiles.get(0).getOppositePoint(intersectEdge);
                Handle np2 = flippedTiles.get(1).getOppositePoint(intersectEdge);
                subdivide(handle, flippedTiles.get(0), new Edge(np1, p3));
                subdivide(handle, flippedTiles.get(1), new Edge(p3, np2));
            }
        }
    }

    private boolean covers(Tile tile, Handle p) {
        return tile.covers(p);
    }

    public Bitmap render(Bitmap.Config config) {
        Bitmap bmp = Bitmap.createBitmap(this.source.getWidth(),
            this.source.getHeight(), config);
        Canvas canvas = new Canvas(bmp);
        List<Tile> tiles = this.getTiles();

        // Tiles are drawn in list order, so a later tile paints over an earlier one where they
        // overlap.
        for (Tile tile : tiles) {
            if (tile.isDrawable()) {
                tile.draw(canvas, config);
            }
        }

        return bmp;
    }

    /* 모든 Tile을 해제하고 GC를 요청한다. */
    public void releaseTiles() {
        for (Tile tile : this.tiles) {
            tile.release();
        }

        // This only asks for a collection; the runtime may ignore it.
        System.gc();
    }

    public void setSource(Bitmap s) {
        this.source = s;
        for (Tile t : this.tiles) {
            t.setSource(s);
        }
    }

    public void addHandle(Handle handle) {
        // The handle is recorded even when no tile contains it. In that case the tiles stay
        // unchanged.
        this.handles.add(handle);
        Tile tileToRemove = null;
        for (Tile tile : this.tiles) {
            if (tile.contains(handle)) {
                tileToRemove = tile;
                break;
            }
        }

        if (null != tileToRemove) {
            // Only the first tile found is split. It becomes three tiles fanning out to the new
            // handle, and each old edge is then checked against the tile across it.
            Tile tile1 = new Tile(this.source,
                tileToRemove.getFirst(), tileToRemove.getSecond(), handle);
            Tile tile2 = new Tile(this.source,
                tileToRemove.getSecond(), tileToRemove.getThird(), handle);
            Tile tile3 = new Tile(this.source,
                tileToRemove.getThird(), tileToRemove.getFirst(), handle);
            this.tiles.add(tile1);
            this.tiles.add(tile2);
            this.tiles.add(tile3);
            this.tiles.remove(tileToRemove);

            subdivide(handle, tile1,
                new Edge(tileToRemove.getFirst(), tileToRemove.getSecond()));

            subdivide(handle, tile2,
                new Edge(tileToRemove.getSecond(), tileToRemove.getThird()));

            subdivide(handle, tile3,
                new Edge(tileToRemove.getThird(), tileToRemove.getFirst()));
        }
    }

    public void removeHandles(List<Handle> removed) {
        this.handles.removeAll(removed);
        rebuild();
    }

    public Bitmap getSource() {
        return this.source;
    }

    public List<Tile> getTiles() {
        return this.tiles;
    }

    public List<Handle> getHandles() {
        return this.handles;
    }

    public void rebuild() {
        // Copied first because clear() below empties the list, and addHandle adds each handle back
        // in its old order.
        List<Handle> handles = new CopyOnWriteArrayList<Handle>(this.handles);
        this.tiles.clear();
        this.handles.clear();
        this.tiles.addAll(Tile.createInitialTiles(this.source));

        for (Handle handle : handles) {
            addHandle(handle);
        }
    }

    /* 고정되지 않은 조종점들을 시작위치로 옮긴다. */
    public void refreshHandles() {
        for (Handle p : getHandles()) {
            if (!p.isLocked()) {
                p.moveTo(p.getStartX(), p.getStartY());
            }
        }
    }
}
