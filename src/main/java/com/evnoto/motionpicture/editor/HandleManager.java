package com.evnoto.motionpicture.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.evnoto.motionpicture.mesh.PuzzleGrid;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Draws the open project in the editor: the still image with its handles, and the looping
 * preview. It always reads the project's live handle list, so handles added or removed through
 * the project show up at once.
 */
public class HandleManager {
    /**
     * Frame rate of the preview, the same as the export's.
     */
    private static final float FPS = 20f;
    private static final float TOUCH_RADIUS = 20f;
    private static HandleManager instance = new HandleManager(null);

    private final Project project;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handle pendingHandle;
    private volatile Bitmap mask;
    private volatile int duration;
    private RenderListener listener;
    private final AtomicReference<Bitmap> pendingFrame = new AtomicReference<>();
    /**
     * The running preview loop; null while stopped. Only the main thread changes it.
     */
    private volatile Thread loop;

    private HandleManager(Project project) {
        this.project = project;
        this.duration = project != null ? project.getDurationMs() : 10000;
    }

    /**
     * A new renderer for the project; getInstance returns it from now on. The previous one's
     * preview is stopped.
     */
    public static HandleManager forProject(Project project) {
        instance.stop(null);
        instance = new HandleManager(project);
        return instance;
    }

    public static HandleManager getInstance() {
        return instance;
    }

    public static int getImageWidth() {
        Bitmap image = instance.getImage();
        return image != null ? image.getWidth() : 0;
    }

    public static int getImageHeight() {
        Bitmap image = instance.getImage();
        return image != null ? image.getHeight() : 0;
    }

    private Bitmap getImage() {
        return project != null ? project.getImage() : null;
    }

    private List<Handle> handles() {
        return project != null ? project.getHandles() : Collections.<Handle>emptyList();
    }

    public void forEach(Consumer<Handle> action) {
        for (Handle h : handles()) {
            action.accept(h);
        }
    }

    /**
     * The still image with every handle drawn on it; line sizes are divided by zoom so they keep
     * their size on screen. The pending handle is drawn as a stabilize point.
     */
    public Bitmap render(boolean fullRender, float zoom) {
        Bitmap b = getImage().copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(b);
        float scale = 1f / (zoom > 0 ? zoom : 1f);
        for (Handle h : handles()) {
            h.drawLine(canvas, 255, scale);
        }
        for (Handle h : handles()) {
            h.drawPoints(canvas, 255, scale);
        }
        Handle pending = pendingHandle;
        if (pending != null) {
            pending.drawPoints(canvas, 255, scale);
        }
        return b;
    }

    /**
     * The bitmap drawn over a background of the given colour.
     */
    public Bitmap applyBackground(int colour, Bitmap bitmap) {
        Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(colour);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return b;
    }

    /**
     * The project already holds the handle; the renderer reads the project's list, so there is
     * nothing more to keep in step.
     */
    public void addHandle(Handle handle) {
    }

    public void removeHandle(Handle handle) {
    }

    public void setPendingHandle(Handle handle) {
        pendingHandle = handle;
    }

    public boolean isNearHandle(Handle handle) {
        for (Handle h : handles()) {
            if (h.isNear(handle, TOUCH_RADIUS)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSelection() {
        for (Handle h : handles()) {
            if (h.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public List<Handle> getSelectedHandles() {
        List<Handle> selected = new ArrayList<>();
        for (Handle h : handles()) {
            if (h.isSelected()) {
                selected.add(h);
            }
        }
        return selected;
    }

    public void clearSelection() {
        forEach(h -> h.setSelected(false));
    }

    /**
     * The mask at the editor's size, or null; the preview holds the masked area still.
     */
    public void setMask(Bitmap mask) {
        this.mask = mask;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRenderListener(RenderListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the preview loop on a worker thread; frames reach the listener on the main thread.
     * Does nothing while a loop is already running.
     */
    public void start(Context context) {
        if (loop != null || getImage() == null) {
            return;
        }
        loop = new Thread(this::play, "preview");
        loop.start();
    }

    /**
     * Ends the preview loop; no frame is delivered after this returns.
     */
    public void stop(Context context) {
        Thread t = loop;
        loop = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private void play() {
        Thread self = Thread.currentThread();
        Bitmap image = getImage();
        Bitmap m = mask;
        PuzzleGrid puzzle = new PuzzleGrid(BitmapUtils.applyClearMask(image, m, Bitmap.Config.ARGB_8888));
        for (Handle h : handles()) {
            puzzle.addHandle(h.scaled(1f));
        }
        Bitmap still = m != null ? BitmapUtils.maskBitmap(image, m, Bitmap.Config.ARGB_8888) : null;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        FrameRenderer renderer = FrameRenderer.getInstance();
        long frameNanos = (long) (1e9 / FPS);
        long next = System.nanoTime();
        for (long i = 0; loop == self; i++) {
            int d = Math.max(duration, 1);
            float position = (i * 1000f / FPS) % d;
            float position2 = (position + d / 2f) % d;
            Bitmap frame = image.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(frame);
            paint.setAlpha(renderer.getAlpha(d, position));
            canvas.drawBitmap(renderer.renderFrame(puzzle, d, FPS, position, Bitmap.Config.ARGB_8888), 0, 0, paint);
            paint.setAlpha(renderer.getAlpha(d, position2));
            canvas.drawBitmap(renderer.renderFrame(puzzle, d, FPS, position2, Bitmap.Config.ARGB_8888), 0, 0, paint);
            if (still != null) {
                paint.setAlpha(255);
                canvas.drawBitmap(still, 0, 0, paint);
            }
            // At most one frame waits for the main thread; a newer one replaces it.
            if (pendingFrame.getAndSet(frame) == null) {
                mainHandler.post(() -> {
                    Bitmap f = pendingFrame.getAndSet(null);
                    if (loop == self && listener != null && f != null) {
                        listener.onFrame(f);
                    }
                });
            }
            next += frameNanos;
            long wait = (next - System.nanoTime()) / 1000000L;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    public interface RenderListener {
        void onFrame(Bitmap bitmap);
    }
}
