package com.evnoto.motionpicture;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evnoto.motionpicture.editor.FrameRenderer;
import com.evnoto.motionpicture.mesh.PuzzleGrid;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mesh the preview and the export animate: tiles split at handles, pixels follow them. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleGridTest {

    @Test
    public void handleSplitsItsTileAndCarriesItsPixelsWhereItMoves() {
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        for (int x = 9; x <= 15; x++) {
            for (int y = 13; y <= 19; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        PuzzleGrid grid = new PuzzleGrid(photo);
        assertEquals(2, grid.getTiles().size());
        Handle h = new Handle(12, 16, 28, 26);
        grid.addHandle(h);
        // One point inside a rectangle: four tiles, each from the handle to two corners.
        assertEquals(4, grid.getTiles().size());
        for (Tile t : grid.getTiles()) {
            assertTrue(t.getFirst() == h || t.getSecond() == h || t.getThird() == h);
        }

        FrameRenderer renderer = FrameRenderer.getInstance();
        Bitmap half = renderer.renderFrame(grid, 1000, 20, 500, Bitmap.Config.ARGB_8888);
        assertEquals(Color.RED, half.getPixel(20, 21));
        Bitmap end = renderer.renderFrame(grid, 1000, 20, 1000, Bitmap.Config.ARGB_8888);
        assertEquals(Color.RED, end.getPixel(28, 26));
        assertNotEquals(Color.RED, end.getPixel(12, 16));
        assertEquals(Color.GRAY, end.getPixel(2, 37));
        // Neighbouring tiles meet with no seam: every pixel of a moved frame stays opaque.
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                assertEquals(255, Color.alpha(half.getPixel(x, y)));
            }
        }
    }
}
