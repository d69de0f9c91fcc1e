package com.evnoto.motionpicture.editor;

import android.graphics.Bitmap;

import com.evnoto.motionpicture.model.Handle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Undo and redo history of the editor. Each step is a list of entries: handles added or removed,
 * or one mask stroke (painted or erased). The editor applies the entries that undo and redo
 * return. A new step drops the redo history.
 */
public class EditState {
    private static final EditState instance = new EditState();

    private final Deque<List<UndoEntry>> undoStack = new ArrayDeque<>();
    private final Deque<List<UndoEntry>> redoStack = new ArrayDeque<>();

    private EditState() {
    }

    public static EditState getInstance() {
        return instance;
    }

    /**
     * added is true when the handle was added to the project, false when it was removed.
     */
    public synchronized void recordHandle(Handle handle, boolean added) {
        recordHandles(Collections.singletonList(handle), added);
    }

    public synchronized void recordHandles(List<Handle> handles, boolean added) {
        List<UndoEntry> step = new ArrayList<>();
        for (Handle h : handles) {
            step.add(new UndoEntry(h, added, null, null));
        }
        if (!step.isEmpty()) {
            push(step);
        }
    }

    /**
     * Keeps copies of both masks; added is true for a painted stroke, false for an erased one. A
     * missing mask is kept as a transparent one of the other's size, so undoing the first stroke
     * really clears the mask.
     */
    public synchronized void recordMask(Bitmap before, Bitmap after, boolean added) {
        if (before == null && after == null) {
            return;
        }
        Bitmap b = before != null ? before.copy(Bitmap.Config.ARGB_8888, false) : blank(after);
        Bitmap a = after != null ? after.copy(Bitmap.Config.ARGB_8888, false) : blank(before);
        push(Collections.singletonList(new UndoEntry(null, added, b, a)));
    }

    private static Bitmap blank(Bitmap like) {
        return Bitmap.createBitmap(like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private void push(List<UndoEntry> step) {
        redoStack.clear();
        undoStack.push(step);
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
        private final boolean added;
        private final Bitmap before;
        private final Bitmap after;
        private Bitmap bitmap;

        UndoEntry(Handle handle, boolean added, Bitmap before, Bitmap after) {
            this.handle = handle;
            this.added = added;
            this.before = before;
            this.after = after;
        }

        public boolean isMask() {
            return handle == null;
        }

        /**
         * True when the step added this handle, false when it removed it.
         */
        public boolean isAdded() {
            return added;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Handle getHandle() {
            return handle;
        }
    }
}
