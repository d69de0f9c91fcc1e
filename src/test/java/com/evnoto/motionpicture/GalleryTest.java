/*
 * Robolectric tests that reach the exported-clip gallery, the clip player, the live-wallpaper
 * service and its settings screen the way a user would. Helpers write clip files into the app's
 * movies folder, open the gallery with the intent Home's library button starts, and tap a row to
 * build the player from the intent that tap sends. Each tap also stores the clip's path and name
 * in the "prefrences" file, and the wallpaper tests rely on that stored path to decide which
 * engine the service returns. After a click, the main looper is idled so that posted work, such as
 * dialog actions and list refreshes, runs before the assertions.
 */
package com.evnoto.motionpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evnoto.motionpicture.editor.BitmapUtils;
import com.evnoto.motionpicture.editor.GifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 12-15: the gallery of exported clips, the player, the live wallpaper and its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.Wallpapers.class)
public class GalleryTest {
    /**
     * Robolectric 4.18.1's ShadowWallpaperManager names android.app.wallpaper.WallpaperDescription
     * (SDK 36), so WallpaperManager cannot load on SDK 35; this one replaces it.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Under this shadow, a call to clear() does nothing and returns at once.
         */
        @Implementation
        protected void clear() {
        }
    }

    /**
     * The alpha byte is ff, so the colour is opaque and a decoded pixel can be compared with it
     * exactly, with no blending.
     */
    private static final int COLOR = 0xff3366cc;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder is resolved from the same videos_folder string the app uses, so files written
     * here are the ones the gallery lists and whose paths the player receives.
     */
    private final File folder = BitmapUtils.getMoviesDirectory(app.getString(R.string.videos_folder));

    /** An exported clip: a real one-frame GIF, or bytes standing for an MP4. */
    private File export(String name) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A name ending in ".gif" gets a real one-frame 20x20 GIF filled with COLOR; start,
            // addFrame and finish are called in that order on the open stream, so the player has a
            // complete file to decode.
            if (name.endsWith(".gif")) {
                Bitmap frame = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
                frame.eraseColor(COLOR);
                GifEncoder gif = new GifEncoder();
                gif.start(out);
                gif.addFrame(frame);
                gif.finish();
            } else {
                // Any other name gets 64 zero bytes, which is enough for the file to exist and be
                // listed; the tests check only the path handed to the video view or media player,
                // never the bytes.
                out.write(new byte[64]);
            }
        }
        return file;
    }

    /**
     * Runs every task queued on the main looper, so callbacks posted by a click have finished
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gallery, opened with the intent Home's My Library button sends. */
    private RecyclerView openGallery() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Clicking Home's own button makes the gallery open with exactly the intent Home builds,
        // rather than one written by hand here.
        home.findViewById(R.id.my_lib).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        RecyclerView recycler = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get().findViewById(R.id.recycle);
        // Idling after setup lets the recycler lay out its rows before names() reads the child
        // views.
        idle();
        return recycler;
    }

    private static List<String> names(RecyclerView recycler) {
        List<String> names = new ArrayList<>();
        // Only child views that are attached are read, so the result is the on-screen rows in
        // display order; with the two or three files these tests write, every row is attached.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    /** Taps the row showing name and builds the player from the intent it sends. */
    private VideoPlayActivity play(RecyclerView recycler, String name) {
        // If no row shows name, indexOf gives -1, getChildAt returns null and the click throws a
        // NullPointerException.
        recycler.getChildAt(names(recycler).indexOf(name)).findViewById(R.id.video_thum).performClick();
        // The started intent is taken from the application's shadow, because the tap is made from
        // the adapter's row view and not through a test-held activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(folder, name).getAbsolutePath(), intent.getStringExtra("uri"));
        // The tap must also store the clip's absolute path and its name in the "prefrences" file;
        // the wallpaper tests below rely on that "path" key.
        SharedPreferences saved = app.getSharedPreferences("prefrences", 0);
        assertEquals(intent.getStringExtra("uri"), saved.getString("path", null));
        assertEquals(name, saved.getString("name", null));
        return Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
    }

    @Test
    public void galleryListsNewestFirstSharesAndDeletesAfterConfirming() throws Exception {
        File clip = export("a.mp4");
        // b.gif is back-dated by 60000 ms (one minute) against a.mp4, so a gallery ordered newest
        // first must list a.mp4 before b.gif.
        export("b.gif").setLastModified(clip.lastModified() - 60000);
        RecyclerView recycler = openGallery();
        assertEquals(Arrays.asList("a.mp4", "b.gif"), names(recycler));
        View row = recycler.getChildAt(0);

        row.findViewById(R.id.share).performClick();
        // The media scanner's saved paths must be exactly the first row's file, which shows that
        // share scanned that one clip and nothing else.
        assertEquals(Collections.singleton(clip.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());

        row.findViewById(R.id.btnDelete).performClick();
        // The negative button cancels the delete: after idling, the file is still on disk.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(clip.exists());
        row.findViewById(R.id.btnDelete).performClick();
        // The same row view is reused for the second delete, and this time the positive button
        // removes both the file and its row, leaving only b.gif.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(clip.exists());
        assertEquals(Arrays.asList("b.gif"), names(recycler));
    }

    @Test
    public void playerPlaysVideoSharesAndSetsTheLiveWallpaper() throws Exception {
        File clip = export("clip.mp4");
        VideoPlayActivity player = play(openGallery(), "clip.mp4");
        // An .mp4 goes to the VideoView as its absolute path, and the GIF view stays hidden.
        assertEquals(clip.getAbsolutePath(), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.gifView).getVisibility());

        player.findViewById(R.id.btn_share).performClick();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip.getAbsolutePath()));

        player.findViewById(R.id.btn_setwallpaper).performClick();
        // Set-as-wallpaper must start the live-wallpaper chooser for a result, pointed at this
        // app's GIFWallpaperService component.
        Intent wallpaper = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, wallpaper.getAction());
        assertEquals(new ComponentName(app, GIFWallpaperService.class),
                wallpaper.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // Feeding RESULT_OK back to the player is what makes it show the confirmation toast.
        shadowOf(player).receiveResult(wallpaper, Activity.RESULT_OK, null);
        assertEquals("Set As a Wallpaper", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerShowsAGifInTheImageView() throws Exception {
        export("loop.gif");
        VideoPlayActivity player = play(openGallery(), "loop.gif");
        assertEquals(View.INVISIBLE, player.findViewById(R.id.videoView).getVisibility());
        ImageView gif = player.findViewById(R.id.gifView);
        assertEquals(View.VISIBLE, gif.getVisibility());
        // The GIF appears in the view only after a later callback, so the loop polls up to 300
        // times with 10 ms sleeps (about 3 s) and stops as soon as a drawable is set.
        for (int i = 0; i < 300 && gif.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // The drawable is drawn at the exported frame's 20x20 size, so the centre pixel (10, 10)
        // must be COLOR.
        Bitmap shown = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        gif.getDrawable().setBounds(0, 0, 20, 20);
        gif.getDrawable().draw(new Canvas(shown));
        assertEquals(COLOR, shown.getPixel(10, 10));
    }

    @Test
    public void liveWallpaperLoopsTheLastOpenedVideoThroughMediaPlayer() throws Exception {
        File clip = export("clip.mp4");
        play(openGallery(), "clip.mp4");
        // ShadowMediaPlayer can only prepare sources it has been told about; registering this path
        // with a 2000 ms duration and 0 ms preparation delay makes the clip playable, and the key
        // must match the source the service sets.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clip.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, so the player the engine makes can
        // be inspected below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // Because play() has just stored this clip's path, onCreateEngine must return a
        // VideoEngine whose player is already set to loop.
        WallpaperService.Engine engine = Robolectric.buildService(GIFWallpaperService.class).create().get().onCreateEngine();
        assertTrue(engine instanceof GIFWallpaperService.VideoEngine);
        MediaPlayer player = players.get(0);
        assertTrue(player.isLooping());
        // Creating the surface starts playback; destroying it must take the player to END, so no
        // player is left running after the surface goes.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void liveWallpaperWithNothingToPlayShowsAPlainEngine() {
        GIFWallpaperService service = Robolectric.buildService(GIFWallpaperService.class).create().get();
        // Chosen before any clip was opened in the player.
        assertEquals(WallpaperService.Engine.class, service.onCreateEngine().getClass());
        // The clip opened last is gone since.
        for (String name : new String[]{"gone.gif", "gone.mp4"}) {
            // commit writes synchronously, so the service sees the new path on the next
            // onCreateEngine; neither file is ever written, so both a missing GIF and a missing
            // MP4 must give the plain Engine.
            app.getSharedPreferences("prefrences", 0).edit().putString("path", new File(folder, name).getPath()).commit();
            assertEquals(WallpaperService.Engine.class, service.onCreateEngine().getClass());
        }
    }

    @Test
    public void wallpaperSettingsOpenConfigureActivity() throws Exception {
        Intent wallpapers = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // The app's own wallpaper service is resolved from the manifest with its metadata, so
        // WallpaperInfo can parse the wallpaper XML the manifest links to.
        ResolveInfo service = app.getPackageManager().queryIntentServices(wallpapers, PackageManager.GET_META_DATA).get(0);
        WallpaperInfo info = new WallpaperInfo(app, service);
        assertEquals(GIFWallpaperService.class.getName(), info.getServiceName());
        // The settings intent is built only from what WallpaperInfo read, which checks the
        // manifest wiring down to ConfigureActivity.
        Intent settings = new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());

        ConfigureActivity configure = Robolectric.buildActivity(ConfigureActivity.class, settings).setup().get();
        // The first child of android.R.id.content is the inflated layout root; its second child is
        // expected to be the explanation text.
        ViewGroup shown = (ViewGroup) ((ViewGroup) configure.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) shown.getChildAt(1)).getText().toString().startsWith("The live wallpaper plays"));
        assertFalse(configure.isFinishing());
    }
}
