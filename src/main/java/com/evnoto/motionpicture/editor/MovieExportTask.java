/*
 * Renders a project's animation frame by frame on a worker thread and encodes it as an MP4 or a
 * GIF, chosen by the static SaveActivity.isGifFormat. onPreExecute fixes frameCount from
 * durationMs before doInBackground runs. doInBackground scales the image, mask and handles, builds
 * a PuzzleGrid and, for each frame, blends two rendered stops half a loop apart under the still
 * masked layer and an optional overlay, then crops to the project bounds. Progress reaches the
 * static ProgressActivity.loadingView and the ExportListener on the UI thread through
 * publishProgress. On success the file is handed to the media scanner and onComplete runs; on
 * failure onError runs and the task cancels itself.
 */
package com.evnoto.motionpicture.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import com.evnoto.motionpicture.ProgressActivity;
import com.evnoto.motionpicture.R;
import com.evnoto.motionpicture.SaveActivity;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Project;
import com.evnoto.motionpicture.mesh.PuzzleGrid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Background export of the project animation at 20 fps to an MP4, or at 10 fps (every second
 * frame) to a GIF, so both loops last durationMs. args[0] is
 * the output path and args[1] is the bitmap drawn as the corner overlay.
 */
public class MovieExportTask extends AsyncTask<Object, Integer, Object> {
    private String outputPath;
    private File outputFile;
    private Activity activity;
    /**
     * Set in onPreExecute from durationMs at 20 fps, and read by the render loop and progress
     * percentage.
     */
    private int frameCount;
    private Project project;
    private boolean running = false;
    /**
     * Loop length in ms. It must be set before execute, because onPreExecute derives frameCount
     * from it.
     */
    private int durationMs = 2000;
    private ExportListener listener;
    /**
     * Longest output side in pixels. It defaults to the project's larger dimension and caps the
     * scale in doInBackground.
     */
    private int maxDimension;
    /**
     * Collects the whole GIF in memory; it is written to outputFile only after gifEncoder.finish.
     */
    private ByteArrayOutputStream gifBuffer;
    private Mp4Encoder mp4Encoder;
    private GifEncoder gifEncoder;
    /**
     * Static, so setDrawOverlay changes it for every instance and every later export.
     */
    public static boolean drawOverlay = true;

    public MovieExportTask(Activity activity, Project project) {
        this.activity = activity;
        this.project = project;
        maxDimension = project.getWidth() > project.getHeight() ? project.getWidth() : project.getHeight();
    }

    public void setMaxDimension(int dimension) {
        maxDimension = dimension;
    }

    /**
     * The activity is read for scanFile, error strings and the isDestroyed check in onPostExecute,
     * so replacing it changes which one those calls use.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public void setDrawOverlay(boolean drawOverlay) {
        MovieExportTask.drawOverlay = drawOverlay;
    }

    /**
     * AsyncTask delivers publishProgress(i, frameCount) here on the UI thread; values[0] is the
     * frame index and values[1] the total.
     */
    @Override
    protected void onProgressUpdate(Integer[] values) {
        reportProgress(values);
    }

    /**
     * Percent is round((index+1)/frameCount*100). For example, index 19 of 40 frames gives 50. The
     * listener receives the 1-based frame number.
     */
    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (ProgressActivity.loadingView != null) {
            ProgressActivity.loadingView.setPercent(Math.round(((values[0] + 1) / (float) frameCount * 100)));
        }
        if (listener != null) {
            listener.onFrameProgress(values[0] + 1);
            Log.i("INFO", "saving FRAME " + (values[0] + 1) + " FROM " + values[1]);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void prepareProgressView() {
        if (ProgressActivity.loadingView != null) {
            ProgressActivity.loadingView.show();
        }
    }

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }


    public void dismissProgress() {
        if (ProgressActivity.loadingView != null) {
            ProgressActivity.loadingView.hide();
        }
    }

    @Override
    protected Object doInBackground(Object... args) {
        // args[0] must be a String path and args[1] a Bitmap; a missing args[1] leaves overlay
        // null.
        outputPath = (String) args[0];
        Bitmap overlay = null;
        if (args.length > 1) {
            overlay = (Bitmap) args[1];
        }
        outputFile = new File(outputPath);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            int targetWidth, targetHeight;
            Rect rect = project.getBounds();
            // The longer bounds side gets maxDimension, and the other side follows the bounds'
            // aspect ratio. Example: 900x600 bounds with maxDimension 1280 give width 1280 and
            // height round(1280*600/900)=853, which is then bumped to 854. A square crop gets
            // maxDimension on both sides.
            if (rect.width() > rect.height()) {
                targetWidth = maxDimension;
            } else {
                targetWidth = Math.round(maxDimension * ((float) rect.width() / (float) rect.height()));
            }
            // Odd sides are raised by one so both are even, as 4:2:0 video frames need even
            // dimensions.
            if (targetWidth % 2 != 0) {
                targetWidth += 1;
            }
            if (rect.width() < rect.height()) {
                targetHeight = maxDimension;
            } else {
                targetHeight = Math.round(maxDimension * ((float) rect.height() / (float) rect.width()));
            }
            if (targetHeight % 2 != 0) {
                targetHeight += 1;
            }
            // Only one encoder is created. The GIF encoder writes into gifBuffer at 10 fps, and
            // Mp4Encoder writes straight to outputFile at 20 fps with the target size.
            if (SaveActivity.isGifFormat) {
                gifEncoder = new GifEncoder();
                gifEncoder.setFrameRate(10.0F);
                gifBuffer = new ByteArrayOutputStream();
                gifEncoder.start(gifBuffer);
            } else {
                mp4Encoder = new Mp4Encoder(outputFile, targetWidth, targetHeight, 20.0F, durationMs);
            }

            // The overlay's height-to-width ratio, used below to keep its aspect when scaling.
            float ratio = (float) overlay.getHeight() / overlay.getWidth();
            // The overlay is 15% of the longer output side, with a floor of 120 px. Its height
            // follows the overlay's own aspect ratio.
            float size = (targetWidth > targetHeight ? targetWidth : targetHeight) * 0.15f;
            if (size < 120) {
                size = 120;
            }
            Bitmap overlayScaled = Bitmap.createScaledBitmap(overlay, Math.round(size), Math.round(size * ratio), true);

            // Only ever shrinks: scale stays 1 when the longer crop side already fits within
            // maxDimension. A square crop takes the second branch.
            float scale = 1f;
            if (rect.width() > rect.height() && maxDimension < rect.width()) {
                scale = (float) maxDimension / rect.width();
            } else if (rect.height() >= rect.width() && maxDimension < rect.height()) {
                scale = (float) maxDimension / rect.height();
            }
            // The image and mask are scaled by the same factor so that they stay aligned; the
            // handles are scaled by it too.
            Bitmap scaledBackgroundBitmap = Bitmap.createScaledBitmap(project.getImage(),
                    (int) (project.getWidth() * scale), (int) (project.getHeight() * scale), true);
            Bitmap clearMaskScaled = project.getMask() != null ? Bitmap.createScaledBitmap(project.getMask(),
                    Math.round(project.getMask().getWidth() * scale),
                    Math.round(project.getMask().getHeight() * scale), true) : null;

            // The grid animates the image with the masked area erased, so that area takes no part
            // in the motion.
            PuzzleGrid previewPuzzle = new PuzzleGrid(BitmapUtils.applyClearMask(scaledBackgroundBitmap, clearMaskScaled, Bitmap.Config.ARGB_8888));
            for (Handle handle : project.getHandles()) {
                previewPuzzle.addHandle(handle.scaled(scale));
            }
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Still layer: maskBitmap keeps only the pixels under the mask. It is drawn on top of
            // every frame so that the masked area shows the unmoved image.
            Bitmap previewPuzzleBitmap = Bitmap.createBitmap(scaledBackgroundBitmap.getWidth(), scaledBackgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas previewPuzzleCanvas = new Canvas(previewPuzzleBitmap);
            previewPuzzleCanvas.drawBitmap(BitmapUtils.maskBitmap(scaledBackgroundBitmap, clearMaskScaled, Bitmap.Config.ARGB_8888), 0, 0, paint);

            Paint previewPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            previewPaint.setFilterBitmap(true);
            previewPaint.setAntiAlias(true);
            // The background is drawn once. The canvas is not cleared between iterations, so each
            // frame paints on top of the previous frame's pixels.
            Bitmap previewBitmap = Bitmap.createBitmap((int) (project.getWidth() * scale), (int) (project.getHeight() * scale), Bitmap.Config.ARGB_8888);
            Canvas previewCanvas = new Canvas(previewBitmap);
            previewCanvas.drawBitmap(scaledBackgroundBitmap, 0, 0, previewPaint);
            // GIF export only renders every second frame
            for (int i = 0; i < frameCount; i += SaveActivity.isGifFormat ? 2 : 1) {
                // Positions are in ms at 20 fps, so frame i sits at i*50 ms. The second stop is
                // half a loop later, wrapped by the modulo. Example: duration 2000 and i=30 give
                // 1500 and (1500+1000)%2000=500.
                float stopPosition = (float) i * 1000f / 20.0F;
                Bitmap stop1 = FrameRenderer.getInstance().renderFrame(previewPuzzle, durationMs, 20.0F, stopPosition, Bitmap.Config.ARGB_8888);
                float stop2Position = (stopPosition + (float) durationMs / 2f) % (float) durationMs;
                Bitmap stop2 = FrameRenderer.getInstance().renderFrame(previewPuzzle, durationMs, 20.0F, stop2Position, Bitmap.Config.ARGB_8888);
                // Each stop is drawn with the alpha FrameRenderer gives for its own position,
                // blending the two renders.
                previewPaint.setAlpha(FrameRenderer.getInstance().getAlpha(durationMs, stopPosition));
                previewCanvas.drawBitmap(stop1, 0, 0, previewPaint);
                previewPaint.setAlpha(FrameRenderer.getInstance().getAlpha(durationMs, stop2Position));
                previewCanvas.drawBitmap(stop2, 0, 0, previewPaint);
                previewCanvas.drawBitmap(previewPuzzleBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                if (drawOverlay) {
                    previewCanvas.drawBitmap(overlayScaled, 10, 10, new Paint(Paint.FILTER_BITMAP_FLAG));
                }
                // The copy is cropped to the project bounds scaled into output pixels, so the
                // frame has the bounds' scaled size.
                Bitmap b = previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (rect != null) {
                    b = Bitmap.createBitmap(b, (int) (rect.left * scale), (int) (rect.top * scale),
                            (int) (rect.width() * scale), (int) (rect.height() * scale));
                }
                // Each frame goes to the encoder chosen above, and progress is published with its
                // index and the total.
                if (SaveActivity.isGifFormat) {
                    gifEncoder.addFrame(b);
                    publishProgress(i, frameCount);
                } else {
                    mp4Encoder.addFrame(b);
                    publishProgress(i, frameCount);
                }
            }

            // The GIF is held in memory until finish and written to disk only afterwards. A write
            // failure fails the export like any other error, so the file is not scanned.
            if (SaveActivity.isGifFormat) {
                gifEncoder.finish();
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    fos.write(gifBuffer.toByteArray());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex;
                }
                // Android 10+ rejects inserting _data (and a GIF in the video table): let the scanner index it.
                MediaScannerConnection.scanFile(activity, new String[]{outputFile.getAbsolutePath()}, null, null);

            } else {
                mp4Encoder.finish();
                MediaScannerConnection.scanFile(activity, new String[]{outputFile.getAbsolutePath()}, null, null);
            }

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is not an Exception, so it needs its own catch. Both catch blocks
            // call onError on this worker thread. cancel(true) makes AsyncTask call onCancelled
            // instead of onPostExecute, so onComplete is not called after a failure.
            e.printStackTrace();
            if (listener != null) {
                listener.onError(activity.getString(R.string.error_outOfMemory));
            }
            cancel(true);
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e.getMessage());
            }
            cancel(true);
        } finally {
            // After a failure the MP4 file is closed unfinished; after finish() this does nothing.
            if (mp4Encoder != null) {
                mp4Encoder.release();
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread after a cancel. It hides the progress view but leaves the static
     * loadingView reference set.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        running = false;
        dismissProgress();
    }

    /**
     * Runs on the UI thread only when doInBackground did not cancel. The loading view is hidden
     * only if the activity is still alive, but the static reference is always cleared.
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (activity != null && !activity.isDestroyed()) {
            if (ProgressActivity.loadingView != null) {
                ProgressActivity.loadingView.hide();
            }
        }
        ProgressActivity.loadingView = null;
        running = false;
        if (listener != null) {
            listener.onComplete(outputFile);
        }
        cancel(true);
    }

    /**
     * Runs on the UI thread before doInBackground. frameCount is durationMs at 20 fps; for
     * example, 2000 ms gives 40 frames. In GIF mode only every second of those frames is rendered.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        frameCount = Math.round((float) durationMs * 20.0F / 1000);
        if (listener != null) {
            listener.onFrameCount(frameCount);
        }
        prepareProgressView();
        running = true;
    }

    /**
     * onFrameCount, onFrameProgress and onComplete arrive on the UI thread. onError is called from
     * doInBackground, on the worker thread.
     */
    public interface ExportListener {
        void onFrameCount(int count);

        void onFrameProgress(int frame);

        void onError(String error);

        void onComplete(File file);
    }
}
