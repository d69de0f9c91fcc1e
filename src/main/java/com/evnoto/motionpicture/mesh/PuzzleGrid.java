package com.evnoto.motionpicture.mesh;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evnoto.motionpicture.model.Edge;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Sizes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 이 클라스는 원본그림을 Tile들로 나누고 조종점을 추가할때마다 Tile들을 다시 나눈다.
 *
 * 객체는 Tile목록으로 그림을 렌더링한다.
 */
public class PuzzleGrid {
    private Bitmap source; /* 원본화면 */
    private List<Handle> photos; /* 추가된 조종점 */
    private List<Sizes> tiles; /* Tile 목록 */

    public PuzzleGrid(Bitmap _source) {
        // Iterators see a snapshot, so render and releaseTiles can walk the list while tiles
        // change without ConcurrentModificationException. Each change copies the whole list.
        photos = new CopyOnWriteArrayList<Handle>();
        tiles = new CopyOnWriteArrayList<Sizes>();
        this.source = _source;
        this.tiles.addAll(Sizes.createInitialTiles(_source));
    }

    private Sizes findNeighbor(Sizes owner, Edge edge) {
        for (Sizes tile : this.tiles) {
            if (!tile.equals(owner)) {
                if (tile.hasEdge(edge.start, edge.end)) {
                    return tile;
                }
            }
        }
        return null;
    }

    private List<Sizes> joinTiles(Sizes tile1, Sizes tile2) {
        List<Sizes> newTiles = new CopyOnWriteArrayList<Sizes>();
        this.tiles.remove(tile1);
        this.tiles.remove(tile2);
        tile1.release();
        tile2.release();

        // The two removed tiles are still read here after release(). Their shared edge and corner
        // handles must stay readable once released.
        Edge correspondingEdge = tile1.getSharedEdge(tile2);
        Handle outerEdge = tile1.getOppositePoint(correspondingEdge);
        Handle outerEdge2 = tile2.getOppositePoint(correspondingEdge);

        // The flip swaps the diagonal. If the shared edge was B-D and the outer corners are A and
        // C, the result is tiles (A,B,C) and (A,D,C).
        Sizes t1 = new Sizes(this.source, outerEdge, correspondingEdge.start,
            outerEdge2);

        Sizes t2 = new Sizes(this.source, outerEdge, correspondingEdge.end,
            outerEdge2);
        this.tiles.add(t1);
        this.tiles.add(t2);
        newTiles.add(t1);
        newTiles.add(t2);

        return newTiles;
    }

    private void subdivide(Handle f, Sizes tile, Edge edge) {
        Sizes neighbor = findNeighbor(tile, edge);
        if (neighbor != null) {
            Handle p3 = neighbor.getOppositePoint(edge);

            // A neighbour exists only if another tile shares this edge; a null result is what ends
            // the recursion. After a flip, only the two edges facing away from f are checked
            // again, so each call works outward from the new handle.
            double angledistance = tile.getOppositeAngle(edge) + neighbor.getOppositeAngle(edge);

            /* 마주보는 각의 합이 PI를 넘으면 공유변을 뒤집고 다시 나눈다. */
            if (covers(tile, p3) || (angledistance > Math.PI)) {
                List<Sizes> splicedTiles = joinTiles(neighbor, tile);
                Edge intersectEdge = new Edge(f, p3);
                // After the flip, np1 and np2 are the two ends of the old shared edge. In tile
                // ABC/ACD terms, the edges from them to p3 are the ones now opposite f.
                Handle np1 = splicedTiles.get(0).getOppositePoint(intersectEdge);
                Handle np2 = splicedTiles.get(1).getOppositePoint(intersectEdge);
                subdivide(f, splicedTiles.get(0), new Edge(np1, p3));
                subdivide(f, splicedTiles.get(1), new Edge(p3, np2));
            }
        }
    }

    private boolean covers(Sizes source, Handle p) {
        return source.covers(p);
    }

    public Bitmap render(Bitmap.Config config) {
        Bitmap bmp = Bitmap.createBitmap(this.source.getWidth(),
            this.source.getHeight(), config);
        Canvas canvas = new Canvas(bmp);
        List<Sizes> tiles = this.getTiles();

        // Tiles are drawn in list order, so a later tile paints over an earlier one where they
        // overlap.
        for (Sizes tile : tiles) {
            if (tile.isDrawable()) {
                tile.draw(canvas, config);
            }
        }

        return bmp;
    }

    /* 모든 Tile을 해제하고 GC를 요청한다. */
    public void releaseTiles() {
        for (Sizes tile : this.tiles) {
            tile.release();
        }

        // This only asks for a collection; the runtime may ignore it.
        System.gc();
    }

    public void setSource(Bitmap s) {
        this.source = s;
        for (Sizes t : this.tiles) {
            t.setSource(s);
        }
    }

    public void addPhoto(Handle photo) {
        // The handle is recorded even when no tile contains it. In that case the tiles stay
        // unchanged.
        this.photos.add(photo);
        Sizes tileToRemove = null;
        for (Sizes tile : this.tiles) {
            if (tile.contains(photo)) {
                tileToRemove = tile;
                break;
            }
        }

        if (null != tileToRemove) {
            // Only the first tile found is split. It becomes three tiles fanning out to the new
            // handle, and each old edge is then checked against the tile across it.
            Sizes tile1 = new Sizes(this.source,
                tileToRemove.getFirst(), tileToRemove.getSecond(), photo);
            Sizes tile2 = new Sizes(this.source,
                tileToRemove.getSecond(), tileToRemove.getThird(), photo);
            Sizes tile3 = new Sizes(this.source,
                tileToRemove.getThird(), tileToRemove.getFirst(), photo);
            this.tiles.add(tile1);
            this.tiles.add(tile2);
            this.tiles.add(tile3);
            this.tiles.remove(tileToRemove);

            subdivide(photo, tile1,
                new Edge(tileToRemove.getFirst(), tileToRemove.getSecond()));

            subdivide(photo, tile2,
                new Edge(tileToRemove.getSecond(), tileToRemove.getThird()));

            subdivide(photo, tile3,
                new Edge(tileToRemove.getThird(), tileToRemove.getFirst()));
        }
    }

    public void removePhotos(List<Handle> removeP) {
        this.photos.removeAll(removeP);
        rebuild();
    }

    public Bitmap getSource() {
        return this.source;
    }

    public List<Sizes> getTiles() {
        return this.tiles;
    }

    public List<Handle> getPhotos() {
        return this.photos;
    }

    public void rebuild() {
        // Copied first because clear() below empties the list, and addPhoto adds each handle back
        // in its old order.
        List<Handle> photos = new CopyOnWriteArrayList<Handle>(this.photos);
        this.tiles.clear();
        this.photos.clear();
        this.tiles.addAll(Sizes.createInitialTiles(this.source));

        for (Handle photo : photos) {
            addPhoto(photo);
        }
    }

    /* 고정되지 않은 조종점들을 시작위치로 옮긴다. */
    public void refreshPhotos() {
        for (Handle p : getPhotos()) {
            if (!p.isLocked()) {
                p.moveTo(p.getStartX(), p.getStartY());
            }
        }
    }
}
