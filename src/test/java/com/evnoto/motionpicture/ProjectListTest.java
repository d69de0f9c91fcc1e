/*
 * Robolectric tests for the project list: the two-column grid of saved projects, rename and delete
 * through each row's popup menu, opening a project in the editor, and dropping a project whose
 * image file has gone. Projects are written straight into ProjectStore with a solid-colour image
 * saved through BitmapUtils, and then the list is opened with the intent Home's start button
 * sends. The chosen project reaches the editor as a "projectId" long in the preference_file_key
 * file. The setUp resets static flags on the activities before each test, because static fields
 * can keep values set by an earlier test.
 */
package com.evnoto.motionpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evnoto.motionpicture.data.ProjectStore;
import com.evnoto.motionpicture.editor.BitmapUtils;
import com.evnoto.motionpicture.model.Project;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-6: the project list, rename and delete, and opening a project in the editor. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {
    /**
     * Opaque colour filling every saved project image, so a loaded thumbnail can be compared with
     * it exactly.
     */
    private static final int COLOR = 0xff3366cc;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Used to read back what the activities stored or removed after each action.
     */
    private final ProjectStore store = ProjectStore.getInstance(app);

    @Before
    public void setUp() {
        // The static new-project and editor-tutorial flags are set to known values before each
        // test.
        ProjectListActivity.newProjectFlag = true;
        PictureEditActivity.tutorialRunning = false;
        PictureEditActivity.tutorialReady = false;
        // Both storage permissions are granted before any image is saved or any list is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A project made as PictureEditActivity.loadImageFromUri makes one. */
    private Project saveProject(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(COLOR);
        // The image is saved first, so the project holds a URI to a real file;
        // aProjectWhoseImageIsGoneLeavesTheStoreAndTheList deletes that file.
        Uri uri = BitmapUtils.saveImage(app, bitmap, name);
        Project project = new Project(name, bitmap, uri);
        // The max size is the longer side, so 40x30 gives 40 and 60x20 gives 60.
        project.setMaxSize(Math.max(width, height));
        // Inserting into the store gives the project the id that the assertions read later through
        // getId().
        project.insert(ProjectStore.getInstance(app));
        return project;
    }

    /** The centre pixel of what Glide shows in the view, once it has loaded. */
    private static int shownColor(ImageView view) throws InterruptedException {
        // The image is loaded off the main thread, so the loop polls up to 300 times with 10 ms
        // sleeps (about 3 s) until a drawable is set.
        for (int i = 0; i < 300 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // Whatever its source size, the drawable is scaled into 20x20, and the centre pixel (10,
        // 10) is returned.
        Bitmap shown = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 20, 20);
        view.getDrawable().draw(new Canvas(shown));
        return shown.getPixel(10, 10);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list, opened with the intent Home's Start button sends. */
    private ActivityController<ProjectListActivity> openList() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.start).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The list gets the exact intent Home's start button builds; idling afterwards lets the
        // adapter bind its rows.
        ActivityController<ProjectListActivity> list = Robolectric.buildActivity(ProjectListActivity.class, intent).setup();
        idle();
        return list;
    }

    private static View row(ProjectListActivity list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recycle1);
        // Returns null if that position has not been laid out.
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    private static void chooseMenu(View row, int itemId) {
        row.findViewById(R.id.option).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is sent straight to the popup's click listener, which runs the row's
        // action without having to lay out the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void listShowsProjectsInTwoColumnsAndNewProjectResetsId() throws Exception {
        Project older = saveProject("Project_12", 40, 30);
        Project newer = saveProject("Project_34", 30, 40);
        // The second project is renamed and saved again, so the grid must show the new title and
        // not the name it was saved with.
        newer.setName("Holiday");
        newer.save(store);

        ProjectListActivity list = openList().get();
        RecyclerView recycler = list.findViewById(R.id.recycle1);
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(2, recycler.getChildCount());
        View first = row(list, 0);
        View second = row(list, 1);
        // The same top and a left edge at or past the first row's right edge mean the two rows sit
        // side by side in one grid row.
        assertEquals(first.getTop(), second.getTop());
        assertTrue(second.getLeft() >= first.getRight());
        assertEquals("Holiday", name(first));
        // The newer project is at position 0; the older one is labelled with "Project_" and its
        // store id.
        assertEquals("Project_" + older.getId(), name(second));
        assertEquals(COLOR, shownColor(second.findViewById(R.id.video_thum)));

        list.findViewById(R.id.new_project).performClick();
        // New project must reset "projectId" to -1 before it opens the editor.
        assertEquals(-1L, app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).getLong("projectId", 0));
        assertEquals(PictureEditActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void renameNeedsATitleAndDeleteRemovesTheProject() throws Exception {
        Project kept = saveProject("Project_1", 40, 30);
        Project gone = saveProject("Project_2", 40, 30);
        ProjectListActivity list = openList().get();
        // Position 1 holds the project inserted first, so the rename applies to kept.
        View row = row(list, 1);

        chooseMenu(row, R.id.action_rename);
        assertEquals(View.VISIBLE, row.findViewById(R.id.edit).getVisibility());
        // Done with an empty title only shows a toast, and the stored name is left unchanged.
        row.findViewById(R.id.done).performClick();
        assertEquals("Title Should not be Empty", ShadowToast.getTextOfLatestToast());
        assertEquals("Project_1", store.findById(kept.getId()).getName());
        ((EditText) row.findViewById(R.id.edit_name)).setText("Sunset");
        row.findViewById(R.id.done).performClick();
        // A non-empty title is saved to the store, shown in the row, and closes the edit panel.
        assertEquals("Sunset", store.findById(kept.getId()).getName());
        assertEquals("Sunset", name(row));
        assertEquals(View.GONE, row.findViewById(R.id.edit).getVisibility());
        // Renamed again, the field takes the typing once more.
        chooseMenu(row, R.id.action_rename);
        assertTrue(row.findViewById(R.id.edit_name).isFocused());

        // Position 0 is the project inserted last; deleting it removes it from both the store and
        // the adapter, so Sunset moves to position 0.
        chooseMenu(row(list, 0), R.id.action_delete);
        assertNull(store.findById(gone.getId()));
        RecyclerView recycler = list.findViewById(R.id.recycle1);
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("Sunset", name(row(list, 0)));
    }

    @Test
    public void tappingAThumbnailOpensThatProjectInTheEditor() throws Exception {
        Project chosen = saveProject("Project_5", 60, 20);
        saveProject("Project_6", 30, 30);
        ProjectListActivity list = openList().get();
        row(list, 1).findViewById(R.id.video_thum).performClick();
        // The tapped project's id must already be stored when the editor is started.
        assertEquals(chosen.getId(), app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).getLong("projectId", -1));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PictureEditActivity.class.getName(), intent.getComponent().getClassName());

        PictureEditActivity editor = Robolectric.buildActivity(PictureEditActivity.class, intent).setup().get();
        idle();
        Drawable shown = ((ImageView) editor.findViewById(R.id.imageView)).getDrawable();
        // The editor shows the image at its saved 60x20 size, with the detail tools hidden.
        assertEquals(60, shown.getIntrinsicWidth());
        assertEquals(20, shown.getIntrinsicHeight());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.imageDetailTools).getVisibility());
    }

    @Test
    public void aProjectWhoseImageIsGoneLeavesTheStoreAndTheList() throws Exception {
        Project lost = saveProject("Project_7", 40, 30);
        // The project stays in the store while its image file is gone.
        assertTrue(new File(lost.getImagePath()).delete());
        ActivityController<ProjectListActivity> list = openList();
        row(list.get(), 0).findViewById(R.id.video_thum).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused and stopped, as when the editor covers it.
        list.pause().stop();

        PictureEditActivity editor = Robolectric.buildActivity(PictureEditActivity.class, intent).setup().get();
        // Creating the editor for a project whose image is missing removes that project from the
        // store and shows the detail tools.
        assertNull(store.findById(lost.getId()));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.imageDetailTools).getVisibility());
        editor.onBackPressed();

        // Bringing the list back to the foreground must reload it from the store, so the removed
        // project no longer appears.
        list.restart().start().resume();
        idle();
        RecyclerView recycler = list.get().findViewById(R.id.recycle1);
        assertEquals(0, recycler.getAdapter().getItemCount());
    }
}
