/*
 * Plays back an exported file whose path arrives in the uri extra: a .gif goes to an ImageView
 * through Glide, and anything else loops in a VideoView with a MediaController. Two floating
 * buttons act on that path. One opens the system live wallpaper screen pointed at
 * GIFWallpaperService; the other scans the file into the media store and shares the resulting Uri,
 * with the saved user name as subject. filePath and extension are set in onCreate and read by the
 * click handlers and onResume, so those depend on onCreate having run.
 */
package com.evnoto.motionpicture;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;

import java.io.IOException;

public class VideoPlayActivity extends AppCompatActivity {
    VideoView videoView;
    ImageView gifView;
    /**
     * EXIF thumbnail bytes, or null when the file has none or cannot be read.
     */
    byte[] thumbnail;
    FloatingActionButton shareButton;
    FloatingActionButton wallpaperButton;
    String filePath;
    /**
     * The text from the last dot of the path, e.g. .mp4; it decides GIF versus video here and in
     * onResume.
     */
    String extension;
    /**
     * Read from the name preference and can be null, in which case the share subject and title
     * extras carry null.
     */
    private String userName;
    private NativeAd nativeAd;

    /**
     * Asynchronous load; onAdLoaded renders a 300-height view into native_ad_container, and an
     * error leaves that container empty.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAd(this, getResources().getString(R.string.nativeID));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                View adView = NativeAdView.render(VideoPlayActivity.this, nativeAd, NativeAdView.Type.HEIGHT_300);
                LinearLayout nativeAdContainer = findViewById(R.id.native_ad_container);
                nativeAdContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    /**
     * The media scan runs first so the share uses the Uri the scanner reports; the chooser opens
     * from the scan callback, after shareVideo has already returned.
     */
    public void shareVideo(final String message, final String videoPathName, final Context context) {

        MediaScannerConnection.scanFile(context, new String[]{videoPathName},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, message);
                        shareIntent.putExtra(Intent.EXTRA_TITLE, message);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_msg));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The chosen target is dropped from this task when the task is reset.
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_video)));
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK shows the toast; a cancelled wallpaper screen shows
        // nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Toast.makeText(this, "Set As a Wallpaper", Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        // An empty VmPolicy replaces any active VM policy, so no VM-level StrictMode checks run in
        // this process from here on.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        SharedPreferences preferences = getSharedPreferences("prefrences", MODE_PRIVATE);
        userName = (preferences.getString("name", null));
        loadNativeAd();
        wallpaperButton = findViewById(R.id.btn_setwallpaper);
        shareButton = findViewById(R.id.btn_share);
        // The same extra is read as a Uri for the VideoView and as a plain path for EXIF, Glide
        // and sharing. It must be present and contain a dot, since lastIndexOf returns -1
        // otherwise and substring(-1) throws.
        Uri videoUri = Uri.parse(getIntent().getStringExtra("uri"));
        filePath = getIntent().getStringExtra("uri");
        extension = filePath.substring(filePath.lastIndexOf("."));

        ExifInterface exif = null;
        try {
            // A read failure is only logged, leaving exif and thumbnail null.
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        thumbnail = exif != null ? exif.getThumbnail() : null;
        videoView = findViewById(R.id.videoView);
        gifView = findViewById(R.id.gifView);
        if (extension.equalsIgnoreCase(".gif")) {
            // INVISIBLE rather than GONE keeps the hidden view's layout space.
            videoView.setVisibility(View.INVISIBLE);
            Glide
                    .with(this)
                    .load(filePath).into(gifView);

        } else {
            gifView.setVisibility(View.INVISIBLE);
            MediaController controller = new MediaController(this);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
            videoView.start();
            // Restarting on completion loops playback indefinitely.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    videoView.start();
                }
            });
        }
        this.wallpaperButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimation btnAnimation = new AlphaAnimation(1F, 0.8F);
                v.startAnimation(btnAnimation);
                final WallpaperManager wallpaperManager;
                final Intent intent = new Intent();
                // Above SDK 16 the current wallpaper is cleared first, with any failure only
                // logged, and the intent then names GIFWallpaperService directly; older versions
                // get the general live wallpaper chooser.
                if (Build.VERSION.SDK_INT > 16) {
                    wallpaperManager = WallpaperManager.getInstance(v.getContext());
                    try {
                        wallpaperManager.clear();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    String packageName = GIFWallpaperService.class.getPackage().getName();
                    String className = GIFWallpaperService.class.getCanonicalName();
                    ComponentName componentName = new ComponentName(packageName, className);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);

                } else {
                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                }
                // Request code 0 matches the check in onActivityResult, which shows its toast
                // only when the wallpaper was applied.
                startActivityForResult(intent, 0);
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimation btnAnimation = new AlphaAnimation(1F, 0.8F);
                v.startAnimation(btnAnimation);
                shareVideo(userName, filePath, v.getContext());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GIFs are left to Glide; video is restarted on every resume, including the one right
        // after onCreate.
        if (!extension.equalsIgnoreCase(".gif")) {
            videoView.start();
        }

    }
}
