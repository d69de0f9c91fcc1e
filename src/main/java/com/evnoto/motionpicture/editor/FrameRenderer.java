package com.evnoto.motionpicture.editor;

import android.graphics.Bitmap;

import com.evnoto.motionpicture.mesh.PuzzleGrid;
import com.evnoto.motionpicture.model.Handle;

/**
 * Renders one frame of the loop. Preview and export share it, so both play the same motion and
 * the same cross-fade.
 */
public class FrameRenderer {
    private static final FrameRenderer instance = new FrameRenderer();

    private FrameRenderer() {
    }

    public static FrameRenderer getInstance() {
        return instance;
    }

    /**
     * Moves every unlocked handle from its start toward its end by positionMs / durationMs, then
     * renders the puzzle. Locked handles stay where they are.
     */
    public Bitmap renderFrame(PuzzleGrid puzzle, int durationMs, float fps, float positionMs, Bitmap.Config config) {
        float t = durationMs > 0 ? positionMs / durationMs : 0f;
        for (Handle h : puzzle.getHandles()) {
            if (!h.isLocked()) {
                h.moveTo(h.getStartX() + (h.getEndX() - h.getStartX()) * t,
                        h.getStartY() + (h.getEndY() - h.getStartY()) * t);
            }
        }
        return puzzle.render(config);
    }

    /**
     * Cross-fade weight, 0..255: 0 at position 0 (where the motion jumps back), 255 at half the
     * loop, 0 again at its end. Two positions half a loop apart always sum to 255.
     */
    public int getAlpha(int durationMs, float positionMs) {
        if (durationMs <= 0) {
            return 255;
        }
        float t = (positionMs % durationMs) / durationMs;
        if (t < 0) {
            t += 1;
        }
        return t < 0.5f ? Math.round(510 * t) : 255 - Math.round(510 * (t - 0.5f));
    }
}
