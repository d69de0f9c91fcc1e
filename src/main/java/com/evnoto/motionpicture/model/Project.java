package com.evnoto.motionpicture.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnoto.motionpicture.data.ProjectStore;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A picture being animated: its image file, its handles, its mask (the still area) and its
 * export settings. The editor, the mask and the export all work in the image's own pixels.
 */
public class Project implements Parcelable {
    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in.readLong(), in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    private final List<Handle> handles = new CopyOnWriteArrayList<>();
    private long id = -1;
    private String name;
    private String imagePath;
    private Bitmap image;
    private Bitmap mask;
    /**
     * Loop length in ms; 10000 is where the editor's duration slider starts.
     */
    private int durationMs = 10000;
    /**
     * Longer side of the export chosen on the save screen; 0 until one is chosen.
     */
    private int resolution;
    private int maxSize;

    public Project(String name, Bitmap image, Uri imageUri) {
        this.name = name;
        this.image = image;
        setImagePath(imageUri);
    }

    public Project(long id, String name, String imagePath, int durationMs, int resolution, int maxSize) {
        this.id = id;
        this.name = name;
        this.imagePath = imagePath;
        this.durationMs = durationMs;
        this.resolution = resolution;
        this.maxSize = maxSize;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri uri) {
        imagePath = uri.getPath();
    }

    public void insert(ProjectStore store) {
        store.insert(this);
    }

    public void save(ProjectStore store) {
        store.update(this);
    }

    public void delete(ProjectStore store) {
        store.delete(id);
    }

    /**
     * Takes the stored settings, mask and handles again.
     */
    public void reload(ProjectStore store) {
        Project stored = store.findById(id);
        if (stored != null) {
            name = stored.name;
            durationMs = stored.durationMs;
            resolution = stored.resolution;
            maxSize = stored.maxSize;
            mask = stored.mask;
            handles.clear();
            handles.addAll(stored.handles);
        }
    }

    /**
     * Loads what the save screen and the export need: the stored state and the image.
     */
    public void init(Context context, ProjectStore store) {
        reload(store);
        loadImage(context, store);
    }

    /**
     * Decodes the image file; false when it is gone or unreadable.
     */
    public boolean loadImage(Context context, ProjectStore store) {
        if (imagePath == null || !new File(imagePath).exists()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        image = BitmapFactory.decodeFile(imagePath, options);
        return image != null;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public Rect getBounds() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    public List<Handle> getHandles() {
        return handles;
    }

    public void addHandle(ProjectStore store, Handle handle) {
        handles.add(handle);
        store.insertHandle(id, handle);
    }

    public void updateHandle(ProjectStore store, Handle handle) {
        store.updateHandle(handle);
    }

    /**
     * Handles are matched by their stored id, so a copy loaded again from the store is removed
     * too.
     */
    public void removeHandle(ProjectStore store, Handle handle) {
        for (Handle h : handles) {
            if (h == handle || h.getId() == handle.getId()) {
                handles.remove(h);
            }
        }
        store.deleteHandle(handle);
    }

    public void removeHandles(ProjectStore store, List<Handle> list) {
        for (Handle handle : list) {
            removeHandle(store, handle);
        }
    }

    /**
     * Scale of the stored mask against the editor's image. The editor works on the image's own
     * pixels, so it is 1.
     */
    public float getScale() {
        return 1f;
    }

    public Bitmap getMask() {
        return mask;
    }

    public void setMask(Bitmap mask) {
        this.mask = mask;
    }

    /**
     * The mask at the editor's size, or null when there is none.
     */
    public Bitmap getDisplayMask() {
        if (mask == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(mask, Math.round(mask.getWidth() / getScale()),
                Math.round(mask.getHeight() / getScale()), true);
    }

    public int getDurationMs() {
        return durationMs;
    }

    public void setDuration(int durationMs) {
        this.durationMs = durationMs;
    }

    /**
     * The last export size chosen, else the size the image was loaded at.
     */
    public int getResolution() {
        return resolution > 0 ? resolution : maxSize;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(imagePath);
        dest.writeInt(durationMs);
        dest.writeInt(resolution);
        dest.writeInt(maxSize);
    }
}
