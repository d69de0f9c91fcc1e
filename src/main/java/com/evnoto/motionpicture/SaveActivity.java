/*
 * Lets the user pick an output format and a resolution for a stored project, then moves on to
 * ProgressActivity with a water_mark extra. onCreate reloads the project by id from ProjectStore
 * and sets its duration from the speed extra. It then wires a seek bar whose progress maps to a
 * size that keeps the project's aspect ratio, with the width snapped to a multiple of BLOCK_SIZE.
 * The chosen format, the project and the reward outcome sit in public static fields, so they
 * outlive this instance. Saving first checks that a format is picked, then offers a video through
 * a dialog, and the r callbacks decide the extra passed on.
 */
package com.evnoto.motionpicture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.ironsource.c.e.k;
import com.ironsource.c.f.r;
import com.ironsource.c.l;
import com.evnoto.motionpicture.data.ProjectStore;
import com.evnoto.motionpicture.editor.BitmapUtils;
import com.evnoto.motionpicture.editor.MovieExportTask;
import com.evnoto.motionpicture.model.Project;

import java.text.NumberFormat;

public class SaveActivity extends AppCompatActivity {
    private NativeBannerAd bannerAd;
    private NumberFormat numberFormat;
    private ProjectStore projectStore;
    /**
     * Suggested size along the project's longer side, computed once in onCreate; it is held as a
     * float but only ever assigned whole values, and updateIdealSizeColor compares it as an int.
     */
    private float idealSize;
    private TextView resolutionText;
    private SeekBar resolutionSeekBar;
    private Button saveButton;

    private RadioGroup formatGroup;
    private RadioButton videoButton;

    private RadioButton gifButton;
    /**
     * Set in onCreate from the store copy, not the parcel itself; the seek bar listener writes the
     * resolution through this shared reference.
     */
    public static Project project;
    /**
     * Written only by the radio group listener, so it keeps its previous value, false when the
     * class first loads, until a button is checked.
     */
    public static boolean isGifFormat = false;
    /**
     * Set true by the a(k) override in showRewardDialog and read when the water_mark extra is
     * built; nothing in this class sets it back to false.
     */
    public static boolean rewardGranted = false;
    public static MovieExportTask retainedState;
    public static int MIN_SIZE = 480;
    /**
     * The seek bar spans MAX_SIZE - MIN_SIZE = 544 steps, so progress p maps to size 480 + p.
     */
    public static int MAX_SIZE = 1024;
    /**
     * Widths are snapped to multiples of this, e.g. 580 becomes 16 * round(36.25) = 576.
     */
    public static int BLOCK_SIZE = 16;
    /**
     * (480 + 1024) / 2 = 752; onCreate compares the stored resolution against it.
     */
    public static int MID_SIZE = (MIN_SIZE + MAX_SIZE) / 2;
    private SharedPreferences preferences;

    /**
     * Key of the parcelable project in the launching intent; only its id is used, because onCreate
     * reloads the project from the store.
     */
    public static String EXTRA_PROJECT = "PROJECT";
    /**
     * Key of the duration extra; 5 is used when the intent lacks it.
     */
    public static String EXTRA_SPEED = "SPEED";
    private boolean dialogShown = false;

    public SaveActivity() {
        super();
        this.projectStore = ProjectStore.getInstance(this);
    }

    /**
     * Shows the ideal-size label in yellow when the size just computed equals idealSize truncated
     * to int, grey otherwise; with idealSize 1024, size 1024 is yellow and 1008 grey.
     */
    private void updateIdealSizeColor(int size) {

        ((TextView) this.findViewById(R.id.txIdealSize)).setTextColor(BitmapUtils.getColor(this, size == (int) this.idealSize ? R.color.yellow : R.color.colorGrayTextDisabled));
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    private boolean isNetworkConnected() {
        boolean b = false;
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService
                (Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            b = true;
        }
        return b;
    }

    /**
     * Starts an asynchronous load; onAdLoaded renders a 120-height view into the nativeBannerAd
     * container, so the layout must be set by the time the load completes. An error leaves that
     * container empty.
     */
    private void loadBannerAd() {
        bannerAd = new NativeBannerAd(this, getResources().getString(R.string.nativeBanner));
        bannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {


            }

            @Override
            public void onAdLoaded(Ad ad) {
                View adView = NativeBannerAdView.render(SaveActivity.this, bannerAd, NativeBannerAdView.Type.HEIGHT_120);
                LinearLayout bannerAdParent = findViewById(R.id.nativeBannerAd);
                bannerAdParent.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        bannerAd.loadAd();
    }

    /**
     * Shown when Yes is tapped without a connection; OK dismisses the dialog and also finishes
     * this activity without starting ProgressActivity.
     */
    private void showConnectionDialog() {
        new AlertDialog.Builder(this, R.style.MyDialog)
                .setTitle("Message")
                .setMessage("Please Connect Your Device With Internet to Remove Watermark")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Passes an anonymous r to l.a, then asks whether to watch the video. Yes needs a connection
     * and a true l.a() before calling l.b with the placement name; otherwise it shows a retry
     * message or the connection dialog. No goes straight to ProgressActivity with water_mark set
     * to true.
     */
    private void showRewardDialog() {
        // Placement info of the rewarded video
        k rewardedVideo = l.a(getResources().getString(R.string.Placementname));
        // The lookup can return null, in which case c() and d() are skipped.
        if (rewardedVideo != null) {
            rewardedVideo.c();
            rewardedVideo.d();
        }
        l.a(new r() {
            @Override
            public void a(k placement) {
                // Recorded here and read later in d(), so the extra depends on whether this
                // override ran before d().
                rewardGranted = true;
            }

            @Override
            public void b(k placement) {
            }

            @Override
            public void b(boolean isAvailable) {
                l.a();
            }

            @Override
            public void c() {
            }

            @Override
            public void d() {
                // water_mark is the inverse of rewardGranted: false once the a(k) override has
                // run, true otherwise; finish then removes this screen from the back stack.
                Intent intent = new Intent(SaveActivity.this, ProgressActivity.class);
                intent.putExtra("water_mark", !rewardGranted);
                SaveActivity.this.startActivity(intent);
                finish();
            }

            @Override
            public void d(com.ironsource.c.d.b error) {
            }

            @Override
            public void e() {
            }

            @Override
            public void f() {
            }
        });

        new AlertDialog.Builder(this, R.style.MyDialog)
                .setTitle("Play Video?")
                .setMessage("Watch Video for save Motion Picture without watermark.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (isNetworkConnected()) {
                            if (l.a()) {
                                l.b(getResources().getString(R.string.Placementname));
                            } else {
                                // This nested dialog only dismisses itself; the save screen stays
                                // open so the user can tap save again.
                                new AlertDialog.Builder(SaveActivity.this, R.style.MyDialog)
                                        .setTitle("Video not loaded.")
                                        .setMessage("Please Check your connectivity and try again.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        } else {
                            showConnectionDialog();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining keeps the watermark and leaves the screen, the same outcome as
                        // d() without a reward.
                        Intent intent = new Intent(SaveActivity.this, ProgressActivity.class);
                        intent.putExtra("water_mark", true);
                        SaveActivity.this.startActivity(intent);
                        finish();
                    }
                })
                .show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.save_video));
        // requestWindowFeature has to run before setContentView, which follows two lines later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Called before the layout exists; only the asynchronous onAdLoaded callback looks up the
        // container.
        loadBannerAd();
        this.setContentView(R.layout.activity_save);
        preferences = getSharedPreferences("prefrences", MODE_PRIVATE);

        formatGroup = findViewById(R.id.radio_group);

        videoButton = findViewById(R.id.rb_video);
        gifButton = findViewById(R.id.rb_gif);
        // Checked ids other than the two buttons leave isGifFormat unchanged.
        formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                switch (checkedId) {
                    case R.id.rb_video:
                        isGifFormat = false;
                        break;
                    case R.id.rb_gif:
                        isGifFormat = true;
                        break;
                }
            }
        });


        // Only the id of the parcelled project is used; the store copy replaces it, and then init
        // and the speed extra are applied in that order.
        project = this.getIntent().getParcelableExtra(EXTRA_PROJECT);
        project = projectStore.findById(project.getId());
        project.init(this, projectStore);
        project.setDuration(this.getIntent().getIntExtra(EXTRA_SPEED, 5));
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);
        resolutionSeekBar = findViewById(R.id.seekresolutionSave);
        // Range 0 to 544, so progress 0 means MIN_SIZE and the maximum means MAX_SIZE.
        resolutionSeekBar.setMax(MAX_SIZE - MIN_SIZE);
        resolutionText = findViewById(R.id.txresolutionSave);
        resolutionSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // save is called only when a drag ends; programmatic setProgress calls
                        // update the resolution through onProgressChanged but never reach this
                        // line.
                        project.save(projectStore);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progressBar, boolean fromUser) {

                        // Because max is MAX_SIZE - MIN_SIZE the scaling cancels out, so progress
                        // 100 gives 480 + 100 = 580.
                        int progress = MIN_SIZE + Math.round((float) progressBar / seekBar.getMax() * (MAX_SIZE - MIN_SIZE));

                        // Odd values are bumped up by one, e.g. 581 becomes 582.
                        if (progress % 2 != 0) {
                            progress++;
                        }

                        String res;
                        int h;
                        int w;
                        int size;
                        // Landscape: the value sets the width, snapped to BLOCK_SIZE, and the
                        // height follows the ratio. For 1920x1080 bounds and 580: w = 576, h =
                        // 1080 / 1920 * 576 = 324, shown as 576x324 with size 576.
                        if (SaveActivity.this.project.getBounds().width() > SaveActivity.this.project.getBounds().height()) {
                            w = (int) (BLOCK_SIZE * Math.round((double) progress / BLOCK_SIZE));
                            h = (int) ((float) SaveActivity.this.project.getBounds().height() /
                                    (float) SaveActivity.this.project.getBounds().width() *
                                    (float) w);

                            if (h % 2 != 0) {
                                h++;
                            }

                            res = w + "x" + h;
                            size = w;
                        } else {
                            // Portrait or square bounds: the value sets the height, and the width
                            // follows the ratio and is rounded up to even.
                            w = (int) ((float) SaveActivity.this.project.getBounds().width() /
                                    (float) SaveActivity.this.project.getBounds().height() *
                                    (float) progress);

                            if (w % 2 != 0) {
                                w++;
                            }
                            h = progress;
                            // Correct the resolution in case it is not a multiple of BLOCK_SIZE
                            if (w % BLOCK_SIZE != 0) {
                                // For 1080x1920 bounds and 580: w = 326, 326 % 16 = 6, so w = 16 *
                                // round(20.375) = 320 and h = 1920 / 1080 * 320 truncated to 568,
                                // shown as 320 x 568 with size 568.
                                w = (int) (BLOCK_SIZE * Math.round((double) w / BLOCK_SIZE));
                                h = (int) ((float) SaveActivity.this.project.getBounds().height() /
                                        (float) SaveActivity.this.project.getBounds().width() *
                                        (float) w);

                                if (h % 2 != 0) {
                                    h++;
                                }
                            }
                            res = w + " x " + h;
                            size = h;
                        }

                        resolutionText.setText(res);
                        // size is the width for landscape and the height otherwise; setResolution
                        // stores it, and onCreate later turns it back into progress by subtracting
                        // MIN_SIZE.
                        updateIdealSizeColor(size);

                        // Update the project's output resolution
                        SaveActivity.this.project.setResolution(size);
                    }
                });

        // Ideal size: the larger side (up to MAX_SIZE) keeping the aspect ratio with the other side a multiple of BLOCK_SIZE
        if (this.project.getBounds().height() > this.project.getBounds().width()) {
            // Portrait: starts from the height capped at MAX_SIZE and, if the matching width is
            // off the BLOCK_SIZE grid, recomputes the height from the snapped width. 1080x1920
            // gives 1024 with width 576, already on the grid, so 1024 stays.
            this.idealSize = Math.min(this.project.getBounds().height(), MAX_SIZE);
            float width = this.idealSize * ((float) this.project.getBounds().width() / (float) this.project.getBounds().height());
            if (width % (float) BLOCK_SIZE != 0) {
                this.idealSize = (int) ((int) (BLOCK_SIZE * Math.round((double) width / BLOCK_SIZE)) *
                        ((float) this.project.getBounds().height() / (float) this.project.getBounds().width()));
            }
        } else {
            // Landscape or square: the capped width is snapped to the grid, e.g. 600x400 gives 16
            // * round(37.5) = 608.
            this.idealSize = Math.min(this.project.getBounds().width(), MAX_SIZE);
            this.idealSize = (int) (BLOCK_SIZE * Math.round((double) this.idealSize / BLOCK_SIZE));
        }

        // Floors the value at MIN_SIZE, then rounds an odd value up to even.
        this.idealSize = Math.max(this.idealSize, MIN_SIZE);
        this.idealSize = this.idealSize % 2 != 0 ? this.idealSize + 1 : this.idealSize;

        // Sets the seek bar's starting point as the stored resolution minus MIN_SIZE; values
        // outside 480 to 1024 are clamped to the bar's range by SeekBar.
        int lastUsedResolution = this.project.getResolution();
        if (lastUsedResolution > MID_SIZE) {
            // We set the 'progress' to a value from which we are sure it will change, so that it ends up calling to 'onProgressChanged'
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);

            resolutionSeekBar.setProgress(lastUsedResolution - MIN_SIZE);
            TextView textView = findViewById(R.id.txIdealSize);

            // Tapping the label moves the bar to idealSize - MIN_SIZE, which re-runs
            // onProgressChanged and turns the label yellow when the computed size equals
            // idealSize.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaveActivity.this.resolutionSeekBar.setProgress((int) SaveActivity.this.idealSize - MIN_SIZE);
                }
            });

            this.saveButton = findViewById(R.id.bttoSave);

            this.saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // -1 is RadioGroup's value for no checked button; the video dialog appears
                    // only once a format is chosen.
                    if (formatGroup.getCheckedRadioButtonId() == -1) {
                        Toast.makeText(v.getContext(), "Please Select Atleast One Format", Toast.LENGTH_SHORT).show();
                    } else {
                        showRewardDialog();
                    }
                }
            });

        } else {
            // We set the 'progress' to a value from which we are sure it will change, so that it ends up calling to 'onProgressChanged'
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);

            resolutionSeekBar.setProgress(lastUsedResolution - MIN_SIZE);
            TextView textView = findViewById(R.id.txIdealSize);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaveActivity.this.resolutionSeekBar.setProgress((int) SaveActivity.this.idealSize - MIN_SIZE);
                }
            });

            this.saveButton = findViewById(R.id.bttoSave);

            this.saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (formatGroup.getCheckedRadioButtonId() == -1) {
                        Toast.makeText(v.getContext(), "Please Select Atleast One Format", Toast.LENGTH_SHORT).show();
                    } else {
                        showRewardDialog();
                    }
                }
            });
        }


        // Tapping outside the window finishes the activity when it is shown as a floating window.
        this.setFinishOnTouchOutside(true);

        // Retrieve the task status if the screen orientation has changed. Null on a fresh start;
        // holds the retained task only after a configuration change.
        retainedState = (MovieExportTask) getLastCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // Passes this activity to l.b before the superclass pause; onResume passes it to l.a
        // before the superclass resume.
        l.b(this);
        super.onPause();
    }

    @Override
    protected void onResume() {

        l.a(this);
        super.onResume();
    }

}
