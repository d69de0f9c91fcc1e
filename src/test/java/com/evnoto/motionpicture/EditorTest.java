/*
 * Drives the picture editor end to end under Robolectric. Tests open it from the project list or
 * by intent, answer its gallery pick with a generated PNG, and tap menus, floating tool items,
 * seek bars and the image itself. Touches are given in bitmap pixels and mapped through the image
 * view's matrix, so they land on the same pixels at any fit or zoom. Results are read back from
 * the project store, the shared handle manager, the mask bitmap and the shown bitmap. setUp resets
 * the editor's static state and preferences before each test, and flushSaves must run before a
 * saved mask is read.
 */
package com.evnoto.motionpicture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnoto.motionpicture.data.ProjectStore;
import com.evnoto.motionpicture.editor.EditState;
import com.evnoto.motionpicture.editor.HandleManager;
import com.evnoto.motionpicture.editor.MotionTools;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Project;
import com.evnoto.motionpicture.views.ZoomImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The editor (jobs 7, 8, 9), driven through its menus, tool buttons and touches on the image. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Background colour of the test photo; tests compare shown pixels with it to tell untouched
     * picture from drawn overlays.
     */
    private static final int PHOTO = Color.rgb(20, 40, 120);
    private final Application app = RuntimeEnvironment.getApplication();
    private final ProjectStore store = ProjectStore.getInstance(app);
    private File png;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // These flags and the shared edit state are static and outlive a test, so they are reset
        // here; otherwise one test's tutorial or undo history would carry into the next.
        PictureEditActivity.tutorialRunning = PictureEditActivity.tutorialReady = false;
        EditState.getInstance().clear();
        // Marks the first run as done, so the tour appears only in the test that removes this key.
        prefs().edit().putBoolean("firsttime", false).commit();
        // A 120x90 photo with white vertical lines at x 10, 14 and so on up to 58, spanning y 10
        // to 39, on the flat photo colour.
        Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        b.eraseColor(PHOTO);
        for (int x = 10; x < 60; x += 4) {
            for (int y = 10; y < 40; y++) {
                b.setPixel(x, y, Color.WHITE);
            }
        }
        // Saved as lossless PNG, so decoding gives back exactly these pixels.
        png = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The device's gallery, which answers the editor's ACTION_PICK.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        // Registering an activity for ACTION_PICK on images gives the editor's chooser something
        // to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs queued main-looper tasks so posted UI work has finished before the next step or
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // Fails when the view is hidden, so a test cannot press a control the user could not
        // reach.
        assertTrue(v.isShown());
        v.performClick();
        idle();
    }

    private static PictureEditActivity open(Intent intent) {
        // setup takes the activity through create, start and resume.
        PictureEditActivity a = Robolectric.buildActivity(PictureEditActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** The project list's New project button. */
    private static PictureEditActivity newEditor() {
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        list.findViewById(R.id.new_project).performClick();
        // The editor is built from the very intent the list started, so it sees what a real launch
        // would.
        return open(shadowOf(list).getNextStartedActivity());
    }

    /** Menu New image (or the logo), answered by the gallery with the test's PNG. */
    private void pick(PictureEditActivity a, int button) {
        click(a, button);
        // The editor's request is a chooser wrapping the pick intent; the result goes back for
        // that chooser as if the gallery returned the PNG's file URI.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
    }

    private PictureEditActivity newProject() {
        PictureEditActivity a = newEditor();
        pick(a, R.id.new_image);
        return a;
    }

    /** Opens a floating tool menu and taps the icon of one of its items. */
    private static void tool(Activity a, int fab, int layout, int position) {
        click(a, fab);
        // Child 1 of the layout is taken as the item list, and child 1 of each item as its
        // tappable icon.
        ViewGroup menu = (ViewGroup) ((ViewGroup) a.findViewById(layout)).getChildAt(1);
        ((ViewGroup) menu.getChildAt(position)).getChildAt(1).performClick();
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0 for every synthetic event.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger drag on the photo between two bitmap points, placed on screen by the image matrix. */
    private static void drag(Activity a, float x1, float y1, float x2, float y2) {
        stroke(a, x1, y1, (x1 + x2) / 2, (y1 + y2) / 2, x2, y2);
    }

    /** A finger down on the first bitmap point, moving through the others, up on the last. */
    private static void stroke(Activity a, float... p) {
        ZoomImageView v = a.findViewById(R.id.imageView);
        // mapPoints rewrites the array in place, turning bitmap points into view coordinates
        // before any event is sent.
        v.getImageMatrix().mapPoints(p);
        touch(v, MotionEvent.ACTION_DOWN, p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) {
            touch(v, MotionEvent.ACTION_MOVE, p[i], p[i + 1]);
        }
        // The UP reuses the last point, so the finger lifts where it stopped.
        touch(v, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1]);
        idle();
    }

    /** A finger sliding a seek bar's thumb to a fraction of its track. */
    private static void slide(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // The down lands 40 px from the target, to the left when x exceeds 40 and to the right
        // otherwise, so the thumb reaches the target through a move.
        touch(bar, MotionEvent.ACTION_DOWN, x > 40 ? x - 40 : x + 40, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        idle();
    }

    private static Bitmap shown(Activity a) {
        // The editor shows its picture as a BitmapDrawable; any other drawable makes this cast
        // fail.
        return ((BitmapDrawable) ((ZoomImageView) a.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /** The handles the editor draws. */
    private static List<Handle> drawn() {
        List<Handle> l = new ArrayList<>();
        HandleManager.getInstance().forEach(l::add);
        return l;
    }

    private Project stored() {
        // The open project's id is read from preferences under projectId; -1 stands for none
        // stored.
        return store.findById(prefs().getLong("projectId", -1));
    }

    /** Waits for the mask saves the editor runs on AsyncTask's serial executor. */
    private static void flushSaves() throws Exception {
        // execute runs on AsyncTask's serial executor, so this empty task completes only after
        // every save queued before it; get waits at most 5 seconds.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute().get(5, TimeUnit.SECONDS);
    }

    /** The tour step shown over the screen, or null. */
    private static ViewGroup tour(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // Only the topmost child of the decor view is checked, so a step is found only while it is
        // on top.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof com.d.a.d ? (ViewGroup) top : null;
    }

    private static String title(ViewGroup step) {
        // The step's title is read from its second-to-last child.
        return ((TextView) step.getChildAt(step.getChildCount() - 2)).getText().toString();
    }

    @Test
    public void pickedImageBecomesAProjectThatIsReopenedWithItsEdits() throws Exception {
        PictureEditActivity a = newEditor();
        pick(a, R.id.imageDetailTools);
        // The picked image is copied into Pictures/MotionPicture, and exactly one file must be
        // there.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MotionPicture").listFiles();
        assertEquals(1, saved.length);
        assertEquals(1, store.getProjects().size());
        Project p = stored();
        assertEquals(saved[0].getPath(), p.getImagePath());
        // Once an image is loaded the logo button is hidden.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageDetailTools).getVisibility());
        assertEquals(120, shown(a).getWidth());

        tool(a, R.id.rfab, R.id.rfal, 0);
        drag(a, 30, 40, 60, 50);
        tool(a, R.id.rfab2, R.id.rfal2, 0);
        // A drag that starts and ends on one point is a single brush dab at (80,30).
        drag(a, 80, 30, 80, 30);
        flushSaves();

        // An intent without extras reopens the last project instead of creating one, so the count
        // stays at 1.
        PictureEditActivity b = open(new Intent(app, PictureEditActivity.class));
        assertEquals(p.getId(), stored().getId());
        assertEquals(1, store.getProjects().size());
        Handle h = drawn().get(0);
        // The handle's start and end come back exactly as dragged after saving and reopening.
        assertEquals("30.0,40.0 60.0,50.0", h.getStartX() + "," + h.getStartY() + " " + h.getEndX() + "," + h.getEndY());
        assertEquals(Color.RED, MotionTools.getMaskBitmap().getPixel(80, 30));
        // Five pixels past the brush radius to the left of the dab at x 80 must be clear.
        assertEquals(0, MotionTools.getMaskBitmap().getPixel(75 - MotionTools.getBrushRadius(), 30));
        assertEquals(120, shown(b).getWidth());
    }

    @Test
    public void pickedPhotoIsTurnedByItsOrientationAndTheLookupIsClosed() {
        boolean[] closed = {false};
        // The resolver answers with a cursor that reports 90 for any column and records when it is
        // closed.
        shadowOf(app.getContentResolver()).setCursor(Uri.fromFile(png), new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public int getInt(int column) { return 90; }
            @Override public void close() { closed[0] = true; }
        });
        // Turned by 90 degrees, the 120x90 photo becomes 90 pixels wide.
        assertEquals(90, shown(newProject()).getWidth());
        assertTrue(closed[0]);
    }

    @Test
    public void aPickThatIsNoImageLeavesTheOpenProjectEditable() throws Exception {
        PictureEditActivity a = newProject();
        // Overwriting the PNG with three bytes makes the next pick undecodable.
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        pick(a, R.id.new_image);
        assertEquals(app.getString(R.string.load_image_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.getProjects().size());
        tool(a, R.id.rfab, R.id.rfal, 0);
        drag(a, 30, 40, 60, 50);
        // The already open project stays loaded and editable: a handle drag still reaches the
        // store.
        assertEquals(1, stored().getHandles().size());
    }

    @Test
    public void imageSharedToTheAppOpensANewProject() {
        PictureEditActivity a = open(new Intent(Intent.ACTION_SEND).setClass(app, PictureEditActivity.class)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
        Project p = stored();
        assertEquals(store.getProjects().get(0).getId(), p.getId());
        assertTrue(new File(p.getImagePath()).getParent().endsWith("Pictures/MotionPicture"));
        assertTrue(a.findViewById(R.id.action_save).isShown());
        // (5,5) lies outside the white lines, so it shows the plain photo colour.
        assertEquals(PHOTO, shown(a).getPixel(5, 5));
    }

    @Test
    public void motionHandleFollowsTheFingerAndUndoRedoBelongToTheOpenProject() {
        PictureEditActivity a = newProject();
        ZoomImageView v = a.findViewById(R.id.imageView);
        // The photo is fitted and centred, so bitmap pixels and the matrix's units agree.
        RectF r = new RectF(0, 0, 120, 90);
        // Mapping the bitmap bounds checks the fit: full view width and equal margins above and
        // below.
        v.getImageMatrix().mapRect(r);
        assertEquals(v.getWidth(), r.width(), 0.5f);
        assertEquals(v.getHeight() - r.bottom, r.top, 0.5f);

        tool(a, R.id.rfab, R.id.rfal, 0);
        drag(a, 30, 40, 60, 50);
        Handle h = stored().getHandles().get(0);
        assertFalse(h.isLocked());
        assertEquals("30,40 60,50", Math.round(h.getStartX()) + "," + Math.round(h.getStartY()) + " " + Math.round(h.getEndX()) + "," + Math.round(h.getEndY()));
        click(a, R.id.btn_undo);
        assertEquals(0, drawn().size());
        assertEquals(0, stored().getHandles().size());
        click(a, R.id.btn_redo);
        assertEquals(1, drawn().size());
        assertEquals(60, stored().getHandles().get(0).getEndX(), 0.5f);
        // A drag starting on that handle adds none, and leaves no step behind for undo.
        drag(a, 35, 42, 90, 80);
        assertEquals(1, stored().getHandles().size());
        click(a, R.id.btn_undo);
        assertEquals(0, stored().getHandles().size());
        click(a, R.id.btn_redo);

        // A second project gets a handle; opening the first from the list must not undo it there.
        pick(a, R.id.new_image);
        tool(a, R.id.rfab, R.id.rfal, 0);
        drag(a, 10, 10, 20, 20);
        Project second = stored();
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.recycle1);
        // Child 1 of the grid is expected to be the first project; undo in the reopened editor
        // must then act on its history only.
        grid.getChildAt(1).findViewById(R.id.video_thum).performClick();
        PictureEditActivity first = open(shadowOf(list).getNextStartedActivity());
        click(first, R.id.btn_undo);
        // The second project keeps its handle after the undo in the first.
        assertEquals(1, store.findById(second.getId()).getHandles().size());
        assertEquals(1, drawn().size());
    }

    @Test
    public void maskBrushPaintsItsRadiusEraseRemovesAndANewStrokeEndsRedo() throws Exception {
        PictureEditActivity a = newProject();
        tool(a, R.id.rfab2, R.id.rfal2, 0);
        SeekBar brush = a.findViewById(R.id.seeksizeofBrush);
        // At 40% of the track the radius, which is progress plus 3, must exceed 30.
        slide(brush, 0.4f);
        int radius = MotionTools.getBrushRadius();
        assertEquals(brush.getProgress() + 3, radius);
        assertTrue(radius > 30);
        drag(a, 40, 45, 40, 45);
        Bitmap mask = MotionTools.getMaskBitmap();
        // Pixels 6 inside and 6 outside the radius bound the painted disc around (40,45).
        assertEquals(Color.RED, mask.getPixel(40 + radius - 6, 45));
        assertEquals(0, mask.getPixel(40 + radius + 6, 45));
        flushSaves();
        assertEquals(Color.RED, stored().getMask().getPixel(40, 45));

        drag(a, 100, 20, 100, 20);
        // Undo takes back only the latest dab at (100,20), leaving the first one.
        click(a, R.id.btn_undo);
        assertEquals(0, MotionTools.getMaskBitmap().getPixel(100, 20));
        assertEquals(Color.RED, MotionTools.getMaskBitmap().getPixel(40, 45));
        // Item 1 of the mask menu is the eraser.
        tool(a, R.id.rfab2, R.id.rfal2, 1);
        drag(a, 40, 45, 40, 45);
        assertEquals(0, MotionTools.getMaskBitmap().getPixel(40, 45));
        // Redo after a new stroke has nothing to bring back: the undone dab stays gone and the
        // erased spot stays clear.
        click(a, R.id.btn_redo);
        assertEquals(0, MotionTools.getMaskBitmap().getPixel(100, 20));
        assertEquals(0, MotionTools.getMaskBitmap().getPixel(40, 45));
    }

    @Test
    public void sequenceDragFromAHandleUndoesOnlyTheHandlesItAdded() {
        PictureEditActivity a = newProject();
        tool(a, R.id.rfab, R.id.rfal, 1);
        // The finger passes one motion radius (64 px): one segment, and the short tail is dropped.
        stroke(a, 5, 45, 110, 45);
        assertEquals(1, stored().getHandles().size());
        // Starting on that handle adds none there, then one segment from (80,47).
        stroke(a, 8, 47, 80, 47, 20, 85);
        assertEquals(2, stored().getHandles().size());
        click(a, R.id.btn_undo);
        List<Handle> left = stored().getHandles();
        assertEquals(1, left.size());
        // The handle left after undo is the first stroke's, starting at x 5.
        assertEquals(5, left.get(0).getStartX(), 0.5f);
    }

    @Test
    public void maskRestoredByUndoGivesWayToNewStrokesAndStaysWithItsProject() throws Exception {
        PictureEditActivity a = newProject();
        tool(a, R.id.rfab2, R.id.rfal2, 0);
        // After undoing the second dab, the new dab at (100,70) must be added to the mask as undo
        // restored it.
        drag(a, 40, 45, 40, 45);
        drag(a, 100, 20, 100, 20);
        click(a, R.id.btn_undo);
        drag(a, 100, 70, 100, 70);
        // Starting preview saves the mask; the second click stops it.
        click(a, R.id.action_preview);
        flushSaves();
        assertEquals(Color.RED, stored().getMask().getPixel(100, 70));
        click(a, R.id.action_preview);

        // Undoing that dab and then picking a new image must not carry the first project's mask
        // over, so the new project stores none.
        click(a, R.id.btn_undo);
        pick(a, R.id.new_image);
        click(a, R.id.action_preview);
        flushSaves();
        assertNull(stored().getMask());
    }

    @Test
    public void eachEraseStepHandsBackTheMaskItTakes() {
        PictureEditActivity a = newProject();
        tool(a, R.id.rfab2, R.id.rfal2, 0);
        drag(a, 20, 45, 20, 45);
        drag(a, 100, 45, 100, 45);
        // The activity's private controller field is read by reflection.
        MotionTools tools = ReflectionHelpers.getField(a, "controller");
        // What cropAt returns at each dab's point, with factor 1, must still show that dab in red.
        assertEquals(Color.RED, tools.cropAt(20, 45, 1f).getPixel(20, 45));
        assertEquals(Color.RED, tools.cropAt(100, 45, 1f).getPixel(100, 45));
    }

    @Test
    public void selectedStabilizePointIsDeletedAndUndoBringsItBack() {
        PictureEditActivity a = newProject();
        tool(a, R.id.rfab, R.id.rfal, 0);
        drag(a, 30, 40, 60, 50);
        // Item 2 places a locked stabilize point, which is drawn red on the picture at its spot.
        tool(a, R.id.rfab, R.id.rfal, 2);
        drag(a, 90, 70, 90, 70);
        Handle still = stored().getHandles().get(1);
        assertTrue(still.isLocked());
        assertEquals(90, still.getStartX(), 0.5f);
        assertEquals(Color.RED, shown(a).getPixel(90, 70));

        // Item 3 selects with a dragged rectangle; (80,60) to (110,85) encloses only the locked
        // point at (90,70), which Delete then removes.
        tool(a, R.id.rfab, R.id.rfal, 3);
        drag(a, 80, 60, 110, 85);
        click(a, R.id.btnDelete);
        assertEquals(1, stored().getHandles().size());
        assertFalse(drawn().get(0).isLocked());
        // With the point gone, its pixel shows the plain photo again.
        assertEquals(PHOTO, shown(a).getPixel(90, 70));

        click(a, R.id.btn_undo);
        assertEquals(2, stored().getHandles().size());
        assertEquals(Color.RED, shown(a).getPixel(90, 70));
    }

    @Test
    public void previewPlaysTheLoopUntilTappedAgainAndKeepsTheProjectsDuration() throws Exception {
        PictureEditActivity a = newProject();
        tool(a, R.id.rfab, R.id.rfal, 0);
        drag(a, 20, 20, 100, 70);
        Bitmap still = shown(a);
        click(a, R.id.action_preview);
        List<Bitmap> frames = new ArrayList<>();
        // Polls up to 40 times at 50 ms for three distinct bitmaps other than the still picture.
        for (int i = 0; i < 40 && frames.size() < 3; i++) {
            Thread.sleep(50);
            idle();
            if (shown(a) != still && !frames.contains(shown(a))) frames.add(shown(a));
        }
        assertEquals(3, frames.size());
        // The first and third frames differ, so the picture is really moving.
        assertFalse(frames.get(0).sameAs(frames.get(2)));

        slide(a.findViewById(R.id.seekTempoVelocidade), 0.5f);
        // Halfway along the speed bar stores a duration of 6000 ms.
        assertEquals(6000, stored().getDurationMs());
        click(a, R.id.action_preview);
        Bitmap stopped = shown(a);
        Thread.sleep(200);
        idle();
        // After stopping, the shown bitmap stays the same object, so no frames are posted anymore.
        assertSame(stopped, shown(a));
        assertFalse(a.findViewById(R.id.seekTempoVelocidade).isShown());

        // The next project starts at its own duration, and Save hands that on.
        pick(a, R.id.new_image);
        click(a, R.id.action_save);
        // A fresh project starts at 10000 ms, and Save passes that in EXTRA_SPEED.
        assertEquals(10000, shadowOf(a).getNextStartedActivity().getIntExtra(SaveActivity.EXTRA_SPEED, -1));
    }

    @Test
    public void pinchZoomsOnlyWithTheZoomToolAndTouchesStillLandOnTheirPixels() throws Exception {
        PictureEditActivity a = newProject();
        ZoomImageView v = a.findViewById(R.id.imageView);
        // Without the zoom tool active the pinch changes nothing.
        pinch(v);
        assertEquals(1f, v.getZoomScale(), 0f);
        tool(a, R.id.rfab, R.id.rfal, 4);
        pinch(v);
        assertTrue(v.getZoomScale() > 2);

        // The brush keeps its size on screen: in bitmap pixels it shrinks by the zoom.
        tool(a, R.id.rfab2, R.id.rfal2, 0);
        drag(a, 65, 40, 65, 40);
        flushSaves();
        // In bitmap pixels the radius is the screen radius divided by the zoom; pixels 4 beyond it
        // on either side stay clear.
        float r = MotionTools.getBrushRadius() / v.getZoomScale();
        Bitmap mask = stored().getMask();
        assertEquals(Color.RED, mask.getPixel(65, 40));
        assertEquals(0, mask.getPixel(Math.round(65 + r + 4), 40));
        assertEquals(0, mask.getPixel(Math.round(65 - r - 4), 40));
    }

    private static void pinch(View v) {
        long t = SystemClock.uptimeMillis();
        // The two fingers start 80 px apart about the view's centre and each moves 30 px outward
        // per step, ending 680 px apart.
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        touch(v, MotionEvent.ACTION_DOWN, cx - 40, cy);
        for (int s = 0; s <= 10; s++) {
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = cx - 40 - 30 * s;
            pc[1].x = cx + 40 + 30 * s;
            pc[0].y = pc[1].y = cy;
            pc[0].pressure = pc[1].pressure = 1;
            // The first step adds pointer 1 with ACTION_POINTER_DOWN at index 1; the later steps
            // are moves of both fingers.
            int action = s == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 20, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        touch(v, MotionEvent.ACTION_UP, cx + 340, cy);
        idle();
    }

    @Test
    public void firstRunTourShowsUntilTheEditorIsLeftOnce() {
        // Removing the key makes this a first run, so the tour appears.
        prefs().edit().remove("firsttime").commit();
        PictureEditActivity a = newEditor();
        ViewGroup step = tour(a);
        assertTrue(step.isShown());
        assertEquals("New Project", title(step));
        // Tapping a step dismisses it; the later steps appear only once an image is loaded.
        step.performClick();
        assertNull(tour(a));
        pick(a, R.id.new_image);
        for (String title : new String[]{"Save Your Creation", "Preview", "Undo", "Redo"}) {
            step = tour(a);
            assertEquals(title, title(step));
            step.performClick();
        }
        assertNull(tour(a));
        // Leaving the editor once stores firsttime as false, so the next editor shows no tour.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertFalse(prefs().getBoolean("firsttime", true));
        assertNull(tour(newEditor()));
    }
}
