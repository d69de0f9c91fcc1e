/*
 * Robolectric tests of the save screen and the export it starts. setUp builds one project (a
 * 160x120 blue photo with a yellow bar and one motion handle) and clears the static fields of
 * SaveActivity and ProgressActivity. Those fields outlive each activity, so without the reset a
 * format, reward, retained task or loading view could carry into the next test. Most tests go
 * through declineVideo, which drives SaveActivity's dialogs to the ProgressActivity intent, and
 * then export, which starts that screen, waits on its saveTask, advances the main looper for the
 * toast and the delayed gallery launch, and returns the written file. The MP4 and GIF tests decode
 * that file with JCodec or ImageIO and compare sampled colours.
 */
package com.evnoto.motionpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnoto.motionpicture.data.ProjectStore;
import com.evnoto.motionpicture.editor.BitmapUtils;
import com.evnoto.motionpicture.editor.MovieExportTask;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Project;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Jobs 10 and 11: the save screen and the export it starts (MP4 and GIF, watermark, progress,
 * gallery, cancelling).
 */
@RunWith(RobolectricTestRunner.class)
public class SaveExportTest {
    /** Colours on the 6x6x6 cube the GIF encoder maps to, so they survive it exactly. */
    private static final int BLUE = 0xFF3366CC, YELLOW = 0xFFFFCC33;
    private Application app;
    private Project project;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SaveActivity.project = null;
        SaveActivity.isGifFormat = false;
        SaveActivity.rewardGranted = false;
        SaveActivity.retainedState = null;
        ProgressActivity.loadingView = null;
        // As the editor creates a project: a 160x120 blue photo with a yellow bar in its lower
        // half, and one motion arrow pulling the bar to the right.
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(BLUE);
        Paint paint = new Paint();
        paint.setColor(YELLOW);
        // The bar spans x 70 to 90 and y 60 to 120, so the handle below, from (80,90) to (120,90),
        // starts inside it and drags it 40 px right.
        new Canvas(photo).drawRect(70, 60, 90, 120, paint);
        ProjectStore store = ProjectStore.getInstance(app);
        project = new Project("clip", photo, BitmapUtils.saveImage(app, photo, "clip"));
        // A max size of 160 lies under the save screen's 480 slider minimum, which is why that
        // screen opens at 480x360.
        project.setMaxSize(160);
        project.insert(store);
        Handle handle = new Handle(80, 90, false);
        // The handle is stored before its end is moved, and updateHandle then writes the new end
        // to the store.
        project.addHandle(store, handle);
        handle.setEnd(120, 90);
        project.updateHandle(store, handle);
    }

    private SaveActivity openSaveScreen() {
        // The speed of 1000 is what the MP4 test reads back as a 1 s loop; setup() takes the
        // activity through create, start and resume, so its views already show the starting
        // resolution.
        Intent intent = new Intent(app, SaveActivity.class)
                .putExtra(SaveActivity.EXTRA_PROJECT, project).putExtra(SaveActivity.EXTRA_SPEED, 1000);
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs only the main-looper tasks that are due now, such as work posted by clicks; delayed
        // tasks still need idleFor, as in export.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks Save (after choosing the format, when given) and returns the dialog shown last. */
    private static AlertDialog clickSave(SaveActivity save, int formatId) {
        // 0 leaves the format unchosen, which the save screen answers with a toast and no dialog,
        // so in saveScreenRulesAndDialogs, where no dialog was shown before, this returns null.
        if (formatId != 0) {
            save.findViewById(formatId).performClick();
        }
        save.findViewById(R.id.bttoSave).performClick();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The intent that "No" on "Play Video?" sends. */
    private Intent declineVideo(int formatId) {
        SaveActivity save = openSaveScreen();
        AlertDialog dialog = clickSave(save, formatId);
        assertEquals("Play Video?", shadowOf(dialog).getTitle().toString());
        // No skips the rewarded video, so the export keeps the watermark, as the water_mark check
        // below expects.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(save.isFinishing());
        Intent next = shadowOf(save).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("water_mark", false));
        assertEquals(formatId == R.id.rb_gif, SaveActivity.isGifFormat);
        // Callers may change extras on the returned intent, such as water_mark, before a progress
        // screen is built from it.
        return next;
    }

    /** Runs the export the progress screen starts, and checks the progress, toast and gallery. */
    private File export(Intent intent, String extension, int lastPercent) throws Exception {
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class, intent).setup().get();
        // Read right after setup, while the static field still holds this screen's view, so its
        // percent can be checked once the task ends.
        Object circle = ProgressActivity.loadingView;
        // Blocks the test thread until the background export ends; idle() then runs what the task
        // posted to the main thread, such as the final percent and the toast.
        progress.saveTask.get(60, TimeUnit.SECONDS);
        idle();
        // percent is a private field of the loading view, read by reflection since it has no
        // getter: 100 for MP4, 95 for GIF.
        assertEquals(lastPercent, (int) ReflectionHelpers.getField(circle, "percent"));
        assertEquals(app.getString(R.string.video_save_msg), ShadowToast.getTextOfLatestToast());
        // The gallery is not opened at once; it is started only after the clock is moved 4 s
        // ahead.
        assertNull(shadowOf(progress).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(GalleryActivity.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
        assertTrue(progress.isFinishing());
        // The file is named after the project, clip, inside the videos folder under the public
        // Movies directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                app.getString(R.string.videos_folder) + "/clip." + extension);
        assertTrue(file.getPath(), file.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        return file;
    }

    @Test
    public void saveScreenRulesAndDialogs() {
        SaveActivity save = openSaveScreen();
        TextView resolution = save.findViewById(R.id.txresolutionSave);
        TextView ideal = save.findViewById(R.id.txIdealSize);
        // Yellow text on txIdealSize marks that the current resolution is the ideal one.
        int yellow = app.getColor(R.color.yellow);
        // Smaller than the slider's 480 minimum: 480 wide, the height keeping 4:3, which is the ideal size.
        assertEquals("480x360", resolution.getText().toString());
        assertEquals(yellow, ideal.getCurrentTextColor());
        // Landscape width snaps to a multiple of 16: 480 + 100 = 580 -> 576.
        ((SeekBar) save.findViewById(R.id.seekresolutionSave)).setProgress(100);
        assertEquals("576x432", resolution.getText().toString());
        // The project keeps the chosen width, 576, not the height.
        assertEquals(576, SaveActivity.project.getResolution());
        assertTrue(ideal.getCurrentTextColor() != yellow);
        // Tapping the ideal size puts the resolution back to 480x360.
        ideal.performClick();
        assertEquals("480x360", resolution.getText().toString());

        assertNull(clickSave(save, 0));
        assertEquals("Please Select Atleast One Format", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(save).getNextStartedActivity());

        // Online, but the rewarded video never loads.
        click(clickSave(save, R.id.rb_video), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Video not loaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Offline: the connection dialog, whose Ok leaves the screen without exporting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(clickSave(save, R.id.rb_video), DialogInterface.BUTTON_POSITIVE);
        AlertDialog offline = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Connect Your Device With Internet to Remove Watermark", shadowOf(offline).getMessage().toString());
        // BUTTON_NEUTRAL is the dialog's Ok.
        click(offline, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(save.isFinishing());
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    @Test
    public void exportsMp4WithWatermark() throws Exception {
        // Every MP4 frame reports progress, so the last value is 100.
        File file = export(declineVideo(R.id.rb_video), "mp4", 100);
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
        // The 1 s loop (EXTRA_SPEED) at 20 fps.
        assertEquals(20, grab.getVideoTrack().getMeta().getTotalFrames());
        assertEquals(1.0, grab.getVideoTrack().getMeta().getTotalDuration(), 0.01);
        // Frames come out in the codec's colour space; rgb converts them so colour can read RGB
        // bytes.
        Picture first = rgb(grab.seekToFramePrecise(0).getNativeFrame());
        // A quarter into the loop: the cross-fade repeats every half loop.
        Picture quarter = rgb(grab.seekToFramePrecise(5).getNativeFrame());
        // The cropped size is the 480x360 the save screen starts at; the coded size may be padded
        // larger.
        assertEquals(480, first.getCroppedWidth());
        assertEquals(360, first.getCroppedHeight());
        // The photo is blue away from the bar and the watermark.
        assertClose(BLUE, colour(first, 460, 20));
        // The watermark covers the corner from (10,10) (x3 in a 480 wide clip of a 160 wide photo).
        assertTrue(distance(BLUE, colour(first, 90, 60)) > 60);
        // Counts samples on a 4 px grid over the lower half (y 180 to 356, the bar's rows 60 to
        // 120 scaled 3x) that change by more than 60 between frame 0 and frame 5: 45 rows of 120
        // samples, 5400 in all, of which more than 200 must change to show the bar moved.
        int moved = 0;
        for (int y = 180; y < 360; y += 4) {
            for (int x = 0; x < 480; x += 4) {
                moved += distance(colour(first, x, y), colour(quarter, x, y)) > 60 ? 1 : 0;
            }
        }
        assertTrue("moved " + moved, moved > 200);
    }

    @Test
    public void exportsGifWithoutWatermarkWhenNotAsked() throws Exception {
        // The reward path sends water_mark=false; the ad stand-in never grants it.
        // Every second frame: the last one is frame 19 of 20, 95%.
        File file = export(declineVideo(R.id.rb_gif).putExtra("water_mark", false), "gif", 95);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            // 1 s at 10 fps.
            assertEquals(10, reader.getNumImages(true));
            BufferedImage frame = reader.read(0);
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
            // delayTime is in hundredths of a second, so 10 means 0.1 s per frame, the 10 fps
            // above.
            assertEquals("10", ((IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
            // The photo's size: the export only ever shrinks the photo.
            assertEquals(160, frame.getWidth());
            // Exact equality holds because both colours are on the encoder's palette cube; (30,20)
            // is plain photo and (80,115) lies inside the bar (x 70 to 90, y 60 to 120) in frame
            // 0.
            assertEquals(BLUE, frame.getRGB(30, 20));
            assertEquals(YELLOW, frame.getRGB(80, 115));
        }
    }

    @Test
    public void squarePhotoIsShrunkToTheChosenSize() throws Exception {
        Bitmap photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(BLUE);
        // Same name as the setUp project, so export looks for clip.gif; the photo is 600 square
        // with a max size of 480.
        project = new Project("clip", photo, BitmapUtils.saveImage(app, photo, "square"));
        project.setMaxSize(480);
        project.insert(ProjectStore.getInstance(app));
        // The 600 px photo comes out 480 wide, shrunk to the max size.
        assertEquals(480, ImageIO.read(export(declineVideo(R.id.rb_gif), "gif", 95)).getWidth());
    }

    @Test
    public void exportStartedWithoutProgressViewStillRuns() throws Exception {
        // No progress view, as after an earlier export.
        File out = new File(app.getCacheDir(), "again.mp4");
        // A null progress view: the task must still write the file without reporting progress
        // anywhere.
        MovieExportTask task = new MovieExportTask(null, project);
        // The parameters are the output path and the watermark bitmap, decoded from the app's
        // watermark drawable.
        task.execute(out.getPath(), BitmapFactory.decodeResource(app.getResources(), R.drawable.watermark));
        task.get(60, TimeUnit.SECONDS);
        assertTrue(out.length() > 0);
    }

    @Test
    public void backAsksBeforeCancelling() throws Exception {
        // Without a watermark, so no overlay is drawn.
        Intent intent = declineVideo(R.id.rb_video).putExtra("water_mark", false);
        // The first progress screen starts the export task.
        MovieExportTask task = Robolectric.buildActivity(ProgressActivity.class, intent).setup().get().saveTask;
        // Made again while the task runs, the screen takes it over instead of starting a second export.
        SaveActivity.retainedState = task;
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class, intent).setup().get();
        assertSame(task, progress.saveTask);
        // The second screen's loading view, which must be hidden once the export is cancelled.
        View circle = ProgressActivity.loadingView;
        progress.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are You Sure You Want to Cancel This Creation?", shadowOf(ask).getMessage().toString());
        // No keeps the export running and the screen open.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(task.isCancelled());
        assertFalse(progress.isFinishing());

        progress.onBackPressed();
        // Yes cancels the task and closes the screen.
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(task.isCancelled());
        assertTrue(progress.isFinishing());
        // Wait for the background work to end: the next task of the serial executor runs after it.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Moving the clock past the gallery delay shows that no launch was left pending after
        // cancelling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(progress).getNextStartedActivity());
        assertEquals(View.INVISIBLE, circle.getVisibility());
    }

    private static Picture rgb(Picture frame) {
        // Same size and crop as the frame, so the cropped width and height checks stay valid.
        Picture rgb = Picture.createCropped(frame.getWidth(), frame.getHeight(), ColorSpace.RGB, frame.getCrop());
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        return rgb;
    }

    private static int colour(Picture rgb, int x, int y) {
        byte[] data = rgb.getPlaneData(0);
        // Plane 0 holds R, G and B bytes interleaved, with rows getWidth() samples long (the full,
        // not cropped, width); e.g. (x 2, y 1) in a 480 wide frame starts at (480 + 2) * 3 = 1446.
        int i = (y * rgb.getWidth() + x) * 3;
        // The bytes are stored shifted down by 128, so adding 128 gives 0 to 255 again: -128 gives
        // 0, 127 gives 255. + binds tighter than <<, and << tighter than |.
        return 0xFF000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
    }

    private static int distance(int a, int b) {
        // Largest absolute difference of the three colour bytes, ignoring alpha: BLUE 0xFF3366CC
        // against 0xFF3366A0 gives 0xCC - 0xA0 = 44.
        int d = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            d = Math.max(d, Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)));
        }
        return d;
    }

    private static void assertClose(int expected, int actual) {
        // 24 allows for lossy MP4 colours; the hex of the actual colour is the failure message.
        assertTrue(Integer.toHexString(actual), distance(expected, actual) <= 24);
    }
}
