/*
 * Exports the current project to a file while showing a randomly chosen animation, a progress view
 * and ads. onCreate rebinds a MovieExportTask held in SaveActivity.retainedState if it is still
 * running. Otherwise startSave builds a new task from SaveActivity.project, picks .mp4 or .gif in
 * the movies folder by SaveActivity.isGifFormat, and executes it with the watermark bitmap. The
 * task reports back through ExportListener; on completion a toast shows, and four seconds later
 * the interstitial may appear and the gallery opens. Back asks for confirmation before cancelling
 * the task and closing.
 */
package com.evnoto.motionpicture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evnoto.motionpicture.editor.BitmapUtils;
import com.evnoto.motionpicture.editor.MovieExportTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class ProgressActivity extends AppCompatActivity {

    /**
     * Public and static so code outside this activity can reach the progress view; onDestroy
     * clears it so the static field stops holding the destroyed screen's view.
     */
    public static AnimatedCircleLoadingView loadingView;
    public static boolean cancelRequested = true;
    public MovieExportTask saveTask;

    private NativeAd nativeAd;
    private InterstitialAd interstitialAd;

    private Bitmap watermarkBitmap;
    private LottieAnimationView animationView;
    private File outputFile;
    private void loadNativeAd (){
        nativeAd = new NativeAd(this, getResources().getString(R.string.nativeID));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdClicked(Ad ad) {

            }
            @Override
            public void onAdLoaded(Ad ad) {
                View adView = NativeAdView.render(ProgressActivity.this, nativeAd, NativeAdView.Type.HEIGHT_300);
                LinearLayout nativeAdContainer = findViewById(R.id.native_ad_container1);
                nativeAdContainer.addView(adView);
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }
            @Override
            public void onLoggingImpression(Ad ad) {

            }
            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    /**
     * Raw animation resources; onCreate shows one picked at random.
     */
    ArrayList<Integer> animationResIds = new ArrayList<Integer>(){{
        add(R.raw.acrobatics);
        add(R.raw.funky_chicken);
        add(R.raw.techno_penguin);
        add(R.raw.walking);
        add(R.raw.an_endless_hike_on_a_tiny_world);
        add(R.raw.the_final_frontier);
    }};

    boolean useWatermark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_activity);
        animationView = findViewById(R.id.animation_view);

        Random rand = new Random();
        // An index from 0 to size-1; with six animations that is 0 to 5.
        int randomNum = rand.nextInt(animationResIds.size());
        animationView.setAnimation(animationResIds.get(randomNum));


        loadingView = findViewById(R.id.progress);
        loadingView.a();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interID));
        // Load ads into Interstitial Ads
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // The water_mark extra, false when absent, decides both whether the task draws its overlay
        // and whether the interstitial is shown.
        useWatermark = getIntent().getBooleanExtra("water_mark", false);
        loadNativeAd();

        //Restore the retained state
        if (SaveActivity.retainedState != null) {
            saveTask = SaveActivity.retainedState;
            saveTask.setActivity(this);
            // A running task keeps its work: this screen only rebinds to it, locks outside touches
            // again and rebuilds its progress view.
            if (saveTask.isRunning()) {
                setFinishOnTouchOutside(false);
                saveTask.prepareProgressView();
            }
        }

        //Start Creating Video/Gif, unless the restored task is still running
        if (saveTask == null || !saveTask.isRunning()) {
            startSave(useWatermark);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native ad along with the screen.
        nativeAd.destroy();
        loadingView = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (saveTask != null) {
            saveTask.dismissProgress();
        }
        return saveTask;
    }

    private void startSave(final boolean showAd) {
            // Outside touches are blocked and orientation ignores the sensor, so rotating the
            // device does not recreate the screen mid-export; onError lifts both.
            setFinishOnTouchOutside(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            saveTask = new MovieExportTask(this, SaveActivity.project);
            // Length and maximum size both come from the project being saved.
            saveTask.setDurationMs(SaveActivity.project.getDurationMs());

            saveTask.setMaxDimension(SaveActivity.project.getResolution());
            saveTask.setDrawOverlay(showAd);




            if (!SaveActivity.isGifFormat) {
                // The name is the project name plus extension, so exporting a project with the
                // same name again targets the same path.
                outputFile = new File(BitmapUtils.getMoviesDirectory(getResources().getString(R.string.videos_folder)).getPath()+ "/" + SaveActivity.project.getName() + ".mp4");
            } else {
                outputFile = new File(BitmapUtils.getMoviesDirectory(getResources().getString(R.string.videos_folder)).getPath()+ "/" + SaveActivity.project.getName() + ".gif");
            }




            saveTask.setListener(new MovieExportTask.ExportListener() {

                @Override
                public void onFrameCount(int frameCount) {
                    // When the task reports its frame count, the interstitial is shown over the
                    // running export, but only with the watermark option on.
                    if(interstitialAd.isLoaded() && showAd) {
                        interstitialAd.show();
                    }
                }

                @Override
                public void onFrameProgress(int frame) {
                }

                @Override
                public void onComplete(File file) {

                    // Cleared so onRetainCustomNonConfigurationInstance and the back dialog see no
                    // task after completion.
                    saveTask = null;
                    Toast.makeText(ProgressActivity.this,getResources().getString(R.string.video_save_msg), Toast.LENGTH_LONG).show();
                    // The 4000 ms delay leaves the toast visible before the gallery replaces this
                    // screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing more to do once the user has left this screen.
                            if (isFinishing()) {
                                return;
                            }
                            if(interstitialAd.isLoaded() && showAd) {
                                interstitialAd.show();
                            }
                            Intent intent = new Intent(ProgressActivity.this, GalleryActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 4000);
                }
                @Override
                public void onError(String err) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    // After a failure the screen may be closed by an outside touch and may rotate
                    // again.
                    setFinishOnTouchOutside(true);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            });
                // The watermark is passed to the task as its second execute argument together with
                // the output path.
                watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark, null);
                saveTask.execute(outputFile.getPath(), watermarkBitmap);
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this, R.style.MyDialog)
                .setTitle("Alert!")
                .setMessage("Are You Sure You Want to Cancel This Creation?")
                .setNegativeButton(Html.fromHtml("<font color='#5ae08d'>No</font>"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
                }) .setPositiveButton(Html.fromHtml("<font color='#5ae08d'>Yes</font>"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        cancelRequested = true;
                        // Cancels a task that still exists and is not already cancelled; the
                        // screen closes whether or not there was one.
                        if (saveTask != null && !saveTask.isCancelled()) {
                            saveTask.cancel(true);
                        }
                        finish();

                    }
                })
                .show();



    }

}
