package com.evnoto.motionpicture.editor;

import android.graphics.Bitmap;

import com.evnoto.motionpicture.model.Handle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Undo and redo history of the editor. Each step is a list of entries: added handles, or one mask
 * stroke. The editor applies the entries that undo and redo return.
 */
public class EditState {
    /**
     * Oldest steps are dropped beyond this, since mask steps hold two full-size bitmaps.
     */
    private static final int MAX_STEPS = 30;
    private static final EditState instance = new EditState();

    private final Deque<List<UndoEntry>> undoStack = new ArrayDeque<>();
    private final Deque<List<UndoEntry>> redoStack = new ArrayDeque<>();

    private EditState() {
    }

    public static EditState getInstance() {
        return instance;
    }

    public synchronized void recordHandle(Handle handle, boolean clearRedo) {
        push(Collections.singletonList(new UndoEntry(handle, null, null)), clearRedo);
    }

    public synchronized void recordHandles(List<Handle> handles, boolean clearRedo) {
        List<UndoEntry> step = new ArrayList<>();
        for (Handle h : handles) {
            step.add(new UndoEntry(h, null, null));
        }
        if (!step.isEmpty()) {
            push(step, clearRedo);
        }
    }

    /**
     * A step that removed the handles: undo adds them back, redo removes them again.
     */
    public synchronized void recordRemoval(List<Handle> handles) {
        recordHandles(handles, true);
        if (!handles.isEmpty()) {
            for (UndoEntry e : undoStack.peek()) {
                e.removed = true;
            }
        }
    }

    /**
     * Keeps copies of both masks. A missing mask is kept as a transparent one of the other's size,
     * so undoing the first stroke really clears the mask.
     */
    public synchronized void recordMask(Bitmap before, Bitmap after, boolean clearRedo) {
        if (before == null && after == null) {
            return;
        }
        Bitmap b = before != null ? before.copy(Bitmap.Config.ARGB_8888, false) : blank(after);
        Bitmap a = after != null ? after.copy(Bitmap.Config.ARGB_8888, false) : blank(before);
        push(Collections.singletonList(new UndoEntry(null, b, a)), clearRedo);
    }

    private static Bitmap blank(Bitmap like) {
        return Bitmap.createBitmap(like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private void push(List<UndoEntry> step, boolean clearRedo) {
        if (clearRedo) {
            redoStack.clear();
        }
        undoStack.push(step);
        while (undoStack.size() > MAX_STEPS) {
            undoStack.removeLast();
        }
    }

    /**
     * The last step, with mask entries giving the mask from before the stroke; empty when there
     * is nothing to undo.
     */
    public synchronized List<UndoEntry> undo() {
        return move(undoStack, redoStack, true);
    }

    /**
     * The last undone step, with mask entries giving the mask from after the stroke; empty when
     * there is nothing to redo.
     */
    public synchronized List<UndoEntry> redo() {
        return move(redoStack, undoStack, false);
    }

    private static List<UndoEntry> move(Deque<List<UndoEntry>> from, Deque<List<UndoEntry>> to, boolean undo) {
        List<UndoEntry> step = from.poll();
        if (step == null) {
            return new ArrayList<>();
        }
        to.push(step);
        for (UndoEntry e : step) {
            e.bitmap = undo ? e.before : e.after;
        }
        return new ArrayList<>(step);
    }

    public synchronized void clear() {
        undoStack.clear();
        redoStack.clear();
    }

    public static class UndoEntry {
        private final Handle handle;
        private final Bitmap before;
        private final Bitmap after;
        private Bitmap bitmap;
        private boolean removed;

        UndoEntry(Handle handle, Bitmap before, Bitmap after) {
            this.handle = handle;
            this.before = before;
            this.after = after;
        }

        public boolean isMask() {
            return handle == null;
        }

        public boolean isRemoval() {
            return removed;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Handle getHandle() {
            return handle;
        }
    }
}
