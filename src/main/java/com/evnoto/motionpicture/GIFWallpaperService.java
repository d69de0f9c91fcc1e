/*
 * Supplies a live wallpaper that plays the file whose path is saved under "path" in the
 * "prefrences" preferences. onCreateEngine picks an engine by the path's extension each time the
 * system asks for one. A ".gif" is decoded once into a Movie and redrawn by GifEngine through the
 * shared frameHandler while visible, scaled to fit and centred. Any other extension goes to
 * VideoEngine, which loops a MediaPlayer on the wallpaper surface. videoPath is a service field
 * written before either engine is built, and both constructors read it; when building one fails, a
 * plain Engine is returned instead.
 */
package com.evnoto.motionpicture;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;

public class GIFWallpaperService extends WallpaperService {
    static final Handler mainHandler = new Handler();
    /**
     * Every GifEngine shares this handler; removeCallbacks with an engine's own runnable drops
     * only that engine's pending draws.
     */
    static final Handler frameHandler = new Handler();
    /**
     * Playback position in milliseconds, recorded when a video surface is destroyed; being static,
     * it belongs to the service class rather than to one engine.
     */
    protected static int lastPosition;
    private String videoPath;
    private String extension;
    private FileInputStream movieStream;
    @Override
    public Engine onCreateEngine() {

        //Check Which Animation selected ( GIF or Video )
        videoPath = getSharedPreferences("prefrences", MODE_PRIVATE).getString("path",null);
        // Until the player has saved a path there is nothing to play: a plain engine shows none.
        // A saved path always ends in its extension.
        if (videoPath == null) {
            return new Engine();
        }
        // Takes the path from its last dot on, dot included, so "clip.GIF" gives ".GIF", which the
        // case-insensitive check below still treats as a GIF.
        extension=videoPath.substring(videoPath.lastIndexOf("."));

        if(extension.equalsIgnoreCase(".gif")){
            try {
                return new GifEngine();
            } catch (IOException e) {
                e.printStackTrace();
                // When the GIF cannot be opened or read, a plain engine shows nothing.
                return new Engine();
            }
        } else {

            try {
                return new VideoEngine();
            } catch (IOException e) {
                e.printStackTrace();
                // The same when the video cannot be played.
                return new Engine();
            }
        }
    }


    //Video Engine Class
    class VideoEngine extends Engine {

        private final String tag = getClass().getSimpleName();
        private final MediaPlayer player;

        public VideoEngine() throws IOException {

            Log.i(tag, "( VideoEngine )");
            // MediaPlayer.create returns null when it cannot prepare the source; that becomes an
            // IOException so onCreateEngine falls back to a plain engine.
            player = MediaPlayer.create(getBaseContext(), Uri.parse(videoPath));
            if (player == null) {
                throw new IOException("Unable to play " + videoPath);
            }
            player.setLooping(true);


        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log.i(tag, "onSurfaceCreated");
            // The player draws straight onto the wallpaper surface, and start comes after
            // setSurface so the first frames have a target.
            player.setSurface(holder.getSurface());
            player.start();
        }


        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log.i(tag, "( INativeWallpaperEngine ): onSurfaceDestroyed");
            // The position is read before reset, which returns the player to its idle state; after
            // release this engine's final player can no longer be used.
            lastPosition = player.getCurrentPosition();
            player.reset();
            player.release();
        }

    } //End of VideoEngine

    //Gif Engine Class
    class GifEngine extends Engine {


        /**
         * Placement of the movie on the surface, computed in onSurfaceChanged and applied in
         * drawMovie.
         */
        float offsetX;
        float offsetY;
        float scale;
        float widthRatio;
        float heightRatio;


        private Movie movie;
        private int duration;
        private Runnable frameRunnable;
        /**
         * Frame time in milliseconds within the movie, with -1 meaning no frame drawn yet;
         * startTime is the uptime at the first draw.
         */
        int currentTime;
        long startTime;


        public GifEngine() throws IOException {


            // The stream is kept in a service field and closed in the finally block even when
            // decoding fails.
            movieStream =new FileInputStream(videoPath);
            try {
                movie = Movie.decodeStream(movieStream);
                if (movie == null) {
                    throw new IOException("Unable to decode " + videoPath);
                }
                // Movie length in milliseconds; updateTime guards against it being 0.
                duration = movie.duration();
            }finally {
                movieStream.close();
            }



            currentTime = -1;
            frameRunnable = new Runnable() {
                @Override
                public void run() {
                    drawFrame();
                }
            };
        }

        /**
         * Advances the clock, paints one frame if the surface yields a canvas, then reschedules
         * itself 40 ms later (about 25 frames a second) while visible. Removing this engine's
         * pending post first keeps at most one queued, even though scrolling, resizing and
         * visibility changes all call here directly.
         */
        void drawFrame() {
            updateTime();

            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas gives null when the surface is not ready; only a canvas that was
                // locked is posted back.
                canvas = holder.lockCanvas();
                if (canvas != null)
                    drawMovie(canvas);
            } finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
            frameHandler.removeCallbacks(frameRunnable);
            if (isVisible()) {
                frameHandler.postDelayed(frameRunnable, 40);
            }
        }

        void drawMovie(Canvas canvas) {

            // save and restore confine the translate and scale to this one draw.
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(scale, scale);
            movie.setTime(currentTime);
            movie.draw(canvas, 0, 0);
            canvas.restore();


        }

        void updateTime() {
            if (currentTime == -1L) {
                currentTime = 0;
                startTime = SystemClock.uptimeMillis();
            } else {
                // Elapsed time wraps to the movie length. Example: duration 1200 ms and 2500 ms
                // elapsed gives frame time 100. A still GIF has duration 0 and stays at frame time 0.
                currentTime = duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0;
            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops any queued frame so no draw runs after the engine is destroyed.
            frameHandler.removeCallbacks(frameRunnable);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float
                xOffsetStep,
                                     float yOffsetStep,
                                     int xPixelOffset,
                                     int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset,
                    xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
            // Each home-screen scroll triggers an immediate draw; the passed offsets do not change
            // where the movie is placed.
            drawFrame();
        }


        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            widthRatio = width/(1.0f*movie.width());
            heightRatio = height/(1.0f*movie.height());


            // The smaller ratio fits the whole movie inside the surface. Example: a 400x300 GIF on
            // 1080x1920 gives min(2.7, 6.4) = 2.7, drawn 1080x810; offsetX = 540 - 200*2.7 = 0 and
            // offsetY = 960 - 150*2.7 = 555 centre it.
            scale=Math.min(width/(float)movie.width(),height/(float)movie.height());
            offsetX=width/2.0f - movie.width()/2.0f*scale;
            offsetY=height/2.0f - movie.height()/2.0f*scale;


            drawFrame();
        }




        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                drawFrame();
            } else {
                // While hidden, no frames are queued; startTime is kept, so on return the movie
                // resumes at the point elapsed time has reached.
                frameHandler.removeCallbacks(frameRunnable);
            }
        }


    } //End of GifEngine
}  //End of Main
