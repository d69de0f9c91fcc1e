/*
 * Keeps projects and their handles in a SQLite database of two tables, with each handle row tied
 * to a project by project_id. Every public method goes through db(), which opens the database
 * lazily from the context last passed to getInstance, so one shared store serves all callers.
 * Inserts write the new row ids back into the Project or Handle, and later updates and deletes
 * find rows by those ids. Reads go through query, which returns projects newest first. When asked
 * for full detail, query also decodes the mask and loads the handles, with one extra query per
 * project.
 */
package com.evnoto.motionpicture.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.evnoto.motionpicture.editor.BitmapUtils;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The projects and their handles, kept in SQLite. getInstance may be called before an activity
 * has its base context, so the context is only touched when the database is first used.
 */
public class ProjectStore {
    /**
     * Table names are spliced into the CREATE statements and passed to every query, so renaming
     * one changes both.
     */
    private static final String PROJECTS = "projects";
    private static final String HANDLES = "handles";
    private static ProjectStore instance;

    /**
     * Replaced on every getInstance call; db() reads it only through getApplicationContext.
     */
    private Context context;
    /**
     * The application context the helper was built for; when it differs, db() closes the helper
     * and builds a new one.
     */
    private Context openedFor;
    private SQLiteOpenHelper helper;

    public static synchronized ProjectStore getInstance(Context context) {
        if (instance == null) {
            instance = new ProjectStore();
        }
        // Set even when the instance already exists, so the store always uses the latest caller's
        // context.
        instance.context = context;
        return instance;
    }

    private synchronized SQLiteDatabase db() {
        Context app = context.getApplicationContext();
        if (helper == null || openedFor != app) {
            openedFor = app;
            // Closing the old helper before replacing it releases its open database.
            if (helper != null) {
                helper.close();
            }
            // Schema version 1: onCreate builds both tables when the database file does not exist
            // yet.
            helper = new SQLiteOpenHelper(app, "projects.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // mask holds PNG bytes; duration, resolution and max_size hold the project's
                    // int settings.
                    db.execSQL("CREATE TABLE " + PROJECTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image TEXT,"
                            + " mask BLOB, duration INTEGER, resolution INTEGER, max_size INTEGER)");
                    db.execSQL("CREATE TABLE " + HANDLES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER,"
                            + " x1 REAL, y1 REAL, x2 REAL, y2 REAL, locked INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // Opens the database on first use, creating the file if needed; the helper then keeps
        // returning the same open database.
        return helper.getWritableDatabase();
    }

    /**
     * The mask is written only when the project holds one, so a project read without it keeps it.
     */
    private ContentValues values(Project project) {
        ContentValues values = new ContentValues();
        values.put("name", project.getName());
        values.put("image", project.getImagePath());
        values.put("duration", project.getDurationMs());
        values.put("resolution", project.getResolution());
        values.put("max_size", project.getMaxSize());
        if (project.getMask() != null) {
            values.put("mask", BitmapUtils.bitmapToPngBytes(project.getMask(), 100));
        }
        return values;
    }

    public void insert(Project project) {
        // The row id from insert becomes the project id before any handle is written, because each
        // handle row needs it as project_id.
        project.setId(db().insert(PROJECTS, null, values(project)));
        for (Handle handle : project.getHandles()) {
            insertHandle(project.getId(), handle);
        }
    }

    public void update(Project project) {
        db().update(PROJECTS, values(project), "_id = ?", new String[]{String.valueOf(project.getId())});
    }

    public void delete(long id) {
        String[] args = {String.valueOf(id)};
        // Handles are deleted first, by project_id, then the project row; both deletes use the
        // same id argument.
        db().delete(HANDLES, "project_id = ?", args);
        db().delete(PROJECTS, "_id = ?", args);
    }

    private ContentValues values(Handle handle) {
        ContentValues values = new ContentValues();
        values.put("x1", handle.getStartX());
        values.put("y1", handle.getStartY());
        values.put("x2", handle.getEndX());
        values.put("y2", handle.getEndY());
        // Stored as 0 or 1; getHandles treats any nonzero value as locked.
        values.put("locked", handle.isLocked() ? 1 : 0);
        return values;
    }

    public void insertHandle(long projectId, Handle handle) {
        ContentValues values = values(handle);
        values.put("project_id", projectId);
        // The new row id is kept on the handle so that updateHandle and deleteHandle can match its
        // row.
        handle.setId(db().insert(HANDLES, null, values));
    }

    public void updateHandle(Handle handle) {
        db().update(HANDLES, values(handle), "_id = ?", new String[]{String.valueOf(handle.getId())});
    }

    public void deleteHandle(Handle handle) {
        db().delete(HANDLES, "_id = ?", new String[]{String.valueOf(handle.getId())});
    }

    /**
     * Projects newest first; with full set they come with their mask and handles.
     */
    private List<Project> query(String selection, String[] args, String limit, boolean full) {
        List<Project> projects = new ArrayList<>();
        String[] columns = {"_id", "name", "image", "duration", "resolution", "max_size", "mask"};
        // Without full, copyOf keeps the first six columns and drops the mask blob, which is last.
        try (Cursor c = db().query(PROJECTS, full ? columns : java.util.Arrays.copyOf(columns, 6),
                selection, args, null, null, "_id DESC", limit)) {
            while (c.moveToNext()) {
                // Column indexes follow the columns array: 0 _id, 1 name, 2 image, 3 duration, 4
                // resolution, 5 max_size.
                Project project = new Project(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5));
                if (full) {
                    if (!c.isNull(6)) {
                        project.setMask(BitmapUtils.decodeBitmap(c.getBlob(6)));
                    }
                    // Runs one handle query per project while this cursor is still open.
                    project.getHandles().addAll(getHandles(project.getId()));
                }
                projects.add(project);
            }
        }
        return projects;
    }

    private List<Handle> getHandles(long projectId) {
        List<Handle> handles = new ArrayList<>();
        try (Cursor c = db().query(HANDLES, new String[]{"_id", "x1", "y1", "x2", "y2", "locked"},
                "project_id = ?", new String[]{String.valueOf(projectId)}, null, null, "_id")) {
            while (c.moveToNext()) {
                // A locked handle is rebuilt from its start point alone, so its end equals its
                // start; x2 and y2 are read only for unlocked handles.
                Handle handle = c.getInt(5) != 0 ? new Handle(c.getFloat(1), c.getFloat(2), true)
                        : new Handle(c.getFloat(1), c.getFloat(2), c.getFloat(3), c.getFloat(4));
                handle.setId(c.getLong(0));
                handles.add(handle);
            }
        }
        return handles;
    }

    public Project findById(long id) {
        List<Project> projects = query("_id = ?", new String[]{String.valueOf(id)}, null, true);
        // Returns null when no row has that id.
        return projects.isEmpty() ? null : projects.get(0);
    }

    public Project findLatest() {
        // A limit of 1 combined with the _id DESC order returns the most recently inserted
        // project.
        List<Project> projects = query(null, null, "1", true);
        return projects.isEmpty() ? null : projects.get(0);
    }

    /**
     * Without masks or handles; in the order of getProjectUris.
     */
    public List<Project> getProjects() {
        return query(null, null, null, false);
    }

    /**
     * The project images as file Uris, in the order of getProjects.
     */
    public List<Uri> getProjectUris() {
        List<Uri> uris = new ArrayList<>();
        for (Project project : getProjects()) {
            // Each image path becomes a file Uri, so this list lines up index by index with
            // getProjects.
            uris.add(Uri.fromFile(new File(project.getImagePath())));
        }
        return uris;
    }
}
