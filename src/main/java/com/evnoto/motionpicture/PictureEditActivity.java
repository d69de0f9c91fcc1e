/*
 * Runs the editor for one motion-picture project. It turns an image into a project, maps touches
 * on the main image into handle, mask and selection edits, and redraws the frame after each
 * change. A project comes from a picked or shared image, from the project list's result, or from
 * the id last stored in shared preferences. openProject resets the editor and builds a
 * HandleManager for that project, whose animated frames are shown only while the preview panel is
 * open. Handle and mask edits are written through the project into ProjectStore and recorded in
 * the EditState singleton, and the undo and redo buttons replay those entries. A mask restored by
 * undo or redo waits in pendingBitmap until back, save or preview writes it into the project.
 */
package com.evnoto.motionpicture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.ironsource.c.l;
import com.evnoto.motionpicture.editor.BitmapUtils;
import com.evnoto.motionpicture.editor.EditState;
import com.evnoto.motionpicture.editor.HandleManager;
import com.evnoto.motionpicture.editor.MotionTools;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Project;
import com.evnoto.motionpicture.data.ProjectStore;
import com.evnoto.motionpicture.views.MagnifyingImageview;
import com.evnoto.motionpicture.views.ZoomImageView;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static fields outlive any one instance; each onCreate overwrites the ones it assigns. Instance
 * fields describe the single project that is open at a time.
 */
public class PictureEditActivity extends AppCompatActivity {
    /**
     * Read from the resources in each onCreate, so it stays null until the first instance of this
     * activity has been created.
     */
    public static DisplayMetrics displayMetrics = null;
    /**
     * Fetched in onCreate and loaded again with the rewardID unit on every onPostResume.
     */
    public static RewardedVideoAd rewardedVideoAd;
    /**
     * Assigned in each onCreate from the new layout; updateMenu shows both buttons only while a
     * project is open.
     */
    public static Button undoButton;
    public static Button redoButton;

    /**
     * Both flags become true when the first-run save and preview sequence starts in updateMenu.
     * While either is false, the new-project prompt may be shown again. Being static, they keep
     * their values across instances in the same process.
     */
    public static boolean tutorialRunning = false;
    public static boolean tutorialReady = false;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Store that every Project call in this class passes along: insert, load, save, reload, delete
     * and the handle edits.
     */
    private ProjectStore projectStore = ProjectStore.getInstance(this);
    Toolbar toolbar;
    /**
     * Mask restored by the last undo or redo mask entry. Back, save and preview write it into the
     * project before they continue, then back clears it; a new mask stroke or another project
     * clears it too.
     */
    Bitmap pendingBitmap;


    /**
     * EditState singleton holding the undo and redo history. openProject clears it when it
     * switches to a different project, and so do a new image load and a project picked from the
     * list.
     */
    private EditState undoManager;
    /**
     * Tool controller attached in onCreate. It holds the current mode number, the working mask,
     * the panel state and the duration that is passed to SaveActivity.
     */
    private MotionTools controller;

    private MagnifyingImageview magnifier;
    /**
     * Per-project renderer, replaced in each successful openProject and null until the first one.
     * refreshImage and the panel callbacks use it only while a project is loaded.
     */
    private HandleManager renderer;
    private ZoomImageView mainImage;
    /**
     * Shows the logo while no project is open, and a brush or motion preview while a radius
     * changes.
     */
    private ImageView detailToolsImage;
    /**
     * Null until onCreateOptionsMenu runs; updateMenu and the preview icon swaps skip a null menu.
     */
    private Menu optionsMenu;

    private Project currentProject;
    /**
     * Last frame from refreshImage, with the background applied. The radius previews size their
     * canvases from it, so it must have been drawn at least once before they run.
     */
    private Bitmap currentBitmap;
    /**
     * Handles added during the current drag in mode 5; ACTION_UP records them as one undo step.
     */
    private List<Handle> currentStrokes;
    /**
     * Handle being dragged in modes 1 and 5, and the start point of the selection rectangle in
     * mode 4.
     */
    private Handle currentStroke;
    /**
     * Copy of the mask taken at ACTION_DOWN in modes 3 and 6; it becomes the before-image of that
     * stroke's undo entry.
     */
    private Bitmap backupBitmap;

    /**
     * False while no project is open or an image is loading; touches, refreshImage and frames from
     * the renderer are ignored then, and a tap on the logo opens the picker.
     */
    private boolean projectLoaded = false;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; moves that arrive while it is false change
     * nothing.
     */
    private boolean touching = false;
    private boolean fullRender = false;
    private float touchDownX;
    private float touchDownY;

    /**
     * Set when the new-project prompt is shown, so the save and preview sequence runs once a
     * project has opened and updateMenu is called again.
     */
    boolean tutorialPending = false;
    private InterstitialAd interstitialAd;
    private AdView bannerAd;

    /**
     * Starts with an empty list so currentStrokes is not null before the first mode-5 drag;
     * afterwards only new lists are assigned.
     */
    public PictureEditActivity() {
        currentStrokes = new CopyOnWriteArrayList();
    }


    /**
     * Keeps the magnifier out from under the finger. It only acts while the touch is in the upper
     * half of the image. A touch right of the horizontal centre pins the magnifier to the parent's
     * start edge (ALIGN_PARENT_START). A touch left of it pins it to the end edge
     * (ALIGN_PARENT_END). Each rule is removed before the other is added,
     * because a view held by both rules would be stretched across the parent. Touches in the lower
     * half, or exactly on the centre line, leave the layout as it is.
     */
    private void alignMagnifier(float x, float y) {
        int midScreen = BitmapUtils.getScreenWidth() / 2;
        if ((x > this.mainImage.getWidth() / 2) && (y < this.mainImage.getY() + this.mainImage.getHeight() / 2)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.magnifier.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            this.magnifier.setLayoutParams(layoutParams);
        }
        if ((x < this.mainImage.getWidth() / 2) && (y < this.mainImage.getY() + this.mainImage.getHeight() / 2)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.magnifier.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            this.magnifier.setLayoutParams(layoutParams);
        }
    }

    /**
     * The controller works on a mask at display size; the project stores it scaled by getScale().
     * A 1000x800 mask with scale 0.5 is stored as 500x400, and openProject applies 1/scale to
     * restore it. The save runs on a background task and a null mask does nothing. Callers that
     * save right afterwards also save synchronously, so the store holds the new mask when the call
     * returns.
     */
    private void updateProjectBitmap(Bitmap mask) {
        if (mask != null) {
            this.currentProject.setMask(Bitmap.createScaledBitmap(mask, Math.round(mask.getWidth() * this.currentProject.getScale()), Math.round(mask.getHeight() * this.currentProject.getScale()), true));
            new AsyncTask() {
                protected Object doInBackground(Object[] params) {
                    PictureEditActivity.this.currentProject.save(PictureEditActivity.this.projectStore);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Does nothing for a null menu, so until onCreateOptionsMenu has run, the undo and redo
     * buttons and the fab keep their current visibility. The icons are tinted again on every call.
     */
    private void updateMenu(Menu menu) {
        if (menu != null) {
            MenuItem newImage = menu.findItem(R.id.new_image);
            newImage.setIcon(BitmapUtils.getTintedDrawable(this, R.drawable.ic_add_a_photo, getResources().getColor(R.color.yellow)));

            MenuItem save = menu.findItem(R.id.action_save);
            save.setIcon(BitmapUtils.getTintedDrawable(this, R.drawable.tosave, getResources().getColor(R.color.yellow)));
            // Save and preview act on currentProject, so they are shown only while one is open;
            // onOptionsItemSelected relies on this.
            save.setVisible(this.currentProject != null);

            MenuItem preview = menu.findItem(R.id.action_preview);
            preview.setIcon(BitmapUtils.getTintedDrawable(this, R.drawable.preview_stopped, getResources().getColor(R.color.yellow)));
            preview.setVisible(this.currentProject != null);


            redoButton.setVisibility(this.currentProject != null ? View.VISIBLE : View.GONE);
            undoButton.setVisibility(this.currentProject != null ? View.VISIBLE : View.GONE);

            this.controller.setFabVisible(currentProject != null);


            SharedPreferences sPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // The "firsttime" flag stays true until the first back press clears it, so both
            // first-run branches below run only on a first session.
            boolean firstTime = sPreferences.getBoolean("firsttime", true);

            if (firstTime) {
                // Save and preview are visible only with a project open. This branch runs once per
                // pending prompt: it clears tutorialPending and sets both static flags before
                // starting the chain built from the save and preview menu items and the undo and
                // redo buttons.
                if (((save.isVisible()) && (preview.isVisible()))) {
                    if (this.tutorialPending) {
                        this.tutorialPending = false;
                        this.tutorialRunning = true;
                        this.tutorialReady = true;
                        //spotlight save project
                        com.d.a.c ts = new com.d.a.c(this)
                                .a(com.d.a.b.a(this.toolbar, R.id.action_save, "Save Your Creation", "To Save Your Creation As a GIF or Video").c(false).h(android.R.color.black).a(R.color.yellow).b(R.color.colorAccent).c(android.R.color.white),
                                        com.d.a.b.a(this.toolbar, R.id.action_preview, "Preview", "To See Your Creation Before Your Save it").c(false).h(android.R.color.black).a(R.color.yellow).b(R.color.colorAccent).c(android.R.color.white),
                                        com.d.a.b.a(findViewById(R.id.btn_undo), "Undo", "Undo Your Action").c(false).h(android.R.color.black).a(R.color.yellow).b(R.color.colorAccent).c(android.R.color.white).a(this.getResources().getDrawable(R.drawable.undo)),
                                        com.d.a.b.a(findViewById(R.id.btn_redo), "Redo", "Redo Your Action").c(false).h(android.R.color.black).a(R.color.yellow).b(R.color.colorAccent).c(android.R.color.white).a(this.getResources().getDrawable(R.drawable.redo))

                                ).a(new com.d.a.c.a() {
                                    // The three callbacks of the chain are empty, so finishing or
                                    // clicking a target changes no state here.
                                    @Override
                                    public void a(com.d.a.b lastTarget) {

                                    }

                                    @Override
                                    public void a(com.d.a.b lastTarget, boolean targetClicked) {

                                    }

                                    @Override
                                    public void a() {

                                    }
                                });
                        ts.a();
                    }
                }

                else {
                    // Without a project, the prompt on the new-image item is shown unless both
                    // flags are already set. tutorialPending makes the next updateMenu call after
                    // a project opens run the branch above.
                    if (!tutorialRunning || !tutorialReady) {
                        tutorialPending = true;
                        com.d.a.d.a(this, com.d.a.b.a(this.toolbar, R.id.new_image, "New Project", "Tab to Get Start With New Project").a(R.color.yellow).a(0.96F).b(R.color.colorAccent).f(20).d(R.color.colorAccent).g(10).e(R.color.white).c(R.color.white).a(Typeface.SANS_SERIF).h(R.color.black).b(true).c(false).d(true).a(false).a(getResources().getDrawable(R.drawable.ic_add_a_photo)).i(60), new com.d.a.d.a() {
                            @Override
                            public void a(com.d.a.d view) {
                                super.a(view);
                            }
                        });
                    }

                }
            }


        }
    }


    /**
     * resetEditor runs first, so the old renderer is stopped and projectLoaded is false even if
     * this project fails to load.
     */
    private void openProject(Project project) {
        resetEditor();

       // An image that is neither in memory nor loadable from the store deletes the project. The
       // editor stays reset with projectLoaded false, and the logo is not shown again here.
       if (project.getImage() == null && !project.loadImage(this, projectStore)) {
            project.delete(projectStore);
        }
        else {
           // Once a project is open, a tap on the logo view no longer opens the picker.
           detailToolsImage.setClickable(false);
            SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored so loadLastProject reopens this project on the next start; commit writes it
            // synchronously.
            editor.putLong("projectId", project.getId());
            editor.commit();
            // Undo history, a mask restored by undo and the duration slider belong to the project
            // that was open before.
            if (project != currentProject) {
                // Reopening the current project, as undo and redo do after a handle step, skips
                // this block and keeps the history.
                undoManager.clear();
                pendingBitmap = null;
            }
            controller.setDuration(project.getDurationMs());
            this.currentProject = project;
            projectLoaded = true;
            if (project.getMask() != null) {
                // Reverses the scale used in updateProjectBitmap: a stored 500x400 mask with scale
                // 0.5 becomes 1000x800 for the controller.
                Bitmap scaledMask = Bitmap.createScaledBitmap(project.getMask(), Math.round((float) project.getMask().getWidth() * (1.0F / project.getScale())), Math.round((float) project.getMask().getHeight() * (1.0F / project.getScale())), true);
                this.controller.setMask(scaledMask);
            }
            this.updateMenu(this.optionsMenu);
            // The renderer's frames reach the image only while the project is loaded and the
            // preview panel is open; at other times refreshImage sets the image.
            this.renderer = HandleManager.forProject(this.currentProject);
            this.renderer.setRenderListener(new HandleManager.RenderListener() {
                @Override
                public void onFrame(Bitmap bitmap) {
                    if (PictureEditActivity.this.projectLoaded && PictureEditActivity.this.controller.isPanelOpen()) {
                        PictureEditActivity.this.mainImage.setImageBitmap(bitmap);
                    }
                }
            });
            // Draws the first still frame, which also hides the logo.
            this.refreshImage();
        }
    }


    /**
     * Tries, in order: the id saved by openProject, then the latest project unless
     * ProjectListActivity asked for a new one, then the logo screen. A saved id with no matching
     * project is removed, so the next start falls through to the latest project.
     */
    private void loadLastProject() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        long projectId = sharedPreferences.getLong("projectId", -1L);

        if (projectId != -1L) {
            Project project = projectStore.findById(projectId);
            if (project != null) {
                this.openProject(project);
                return;
            }
            sharedPreferences.edit().remove("projectId").commit();
        }

        if (!ProjectListActivity.newProjectFlag) {
            Project project = projectStore.findLatest();
            if (project != null) {
                this.openProject(project);
                return;
            }
        }

        // newProjectFlag is reset only on this path; the logo becomes clickable so a tap opens the
        // picker.
        ProjectListActivity.newProjectFlag = false;
        detailToolsImage.setImageResource(R.drawable.logo_capa);
        detailToolsImage.setVisibility(View.VISIBLE);
        detailToolsImage.setClickable(true);

    }

    /**
     * Starts another load on the existing interstitial with a fresh request.
     */
    private void loadInterstitialAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        interstitialAd.loadAd(builder.build());
    }

    private PermissionCallback permissionCallback;

    /**
     * Closes the panel and resets zoom before asking for storage access. The callback is kept in a
     * field because onRequestPermissionsResult runs it later for request code 2. The picker is
     * started with request code 1, which onActivityResult matches, and only when some activity can
     * handle the intent.
     */
    private void requestImagePick() {
        controller.closePanel();
        mainImage.resetZoom();
        permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intent.setType("image/*");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_image)), 1);
                }
            }
        };

        BitmapUtils.requestPermissionsWithRationale(
                this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                },
                getResources().getText(R.string.permission_read_write).toString(),
                getResources().getText(R.string.permission_text).toString(),
                2, permissionCallback);
    }


    /**
     * Stops the renderer and closes the panel only when a renderer exists, then clears the mask
     * and selection. Zoom is reset only when a project had been open.
     */
    private void resetEditor() {
        if (renderer != null) {
            renderer.stop(this);
            controller.closePanel();
        }

        projectLoaded = false;
        controller.setMask(null);
        controller.setHasSelection(false);
        if (currentProject != null) {
            mainImage.resetZoom();
        }
    }

    /**
     * Renders the current frame at the image's zoom scale and draws the tool overlay. In modes 1,
     * 2, 3, 5 and 6 the magnifier gets the frame before the crop background is applied, so it
     * shows the frame without it. Does nothing while no project is loaded.
     */
    public void refreshImage() {
        if (projectLoaded) {
            detailToolsImage.setVisibility(View.INVISIBLE);
            currentBitmap = renderer.render(fullRender, mainImage.getZoomScale());
            controller.drawOverlay(currentBitmap, mainImage.getZoomScale());
            boolean maskTool = (controller.getMode() == 3) || (controller.getMode() == 6);
            boolean handleTool = (controller.getMode() == 2) || (controller.getMode() == 1) || (controller.getMode() == 5);
            if ((maskTool) || (handleTool)) {
                magnifier.setSource(currentBitmap, mainImage.getZoomScale());
            }
            currentBitmap = renderer.applyBackground(BitmapUtils.getColor(this, R.color.colorCropBackground), currentBitmap);
            mainImage.setImageBitmap(currentBitmap);
        }
    }


    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes a sampled bitmap.
     * projectLoaded is false during the load so touches and redraws are ignored; on failure it is
     * restored if a project is still open.
     */
    public void loadImageFromUri(Uri uri) {
        this.projectLoaded = false;
        this.undoManager.clear();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // maxSize is the target edge length. For a 4000x3000 image it starts at 4000 and drops
            // to MAX_SIZE if that is smaller. The project keeps it as its max size.
            int maxSize;
            if (options.outWidth > options.outHeight) {
                maxSize = options.outWidth;
            } else {
                maxSize = options.outHeight;
            }
            if (maxSize > SaveActivity.MAX_SIZE)
                maxSize = SaveActivity.MAX_SIZE;

            // The sample size is computed for a maxSize-by-maxSize target, so the longer edge
            // governs the sampling.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, maxSize, maxSize);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            // ARGB_8888 without dithering or density scaling keeps the decoded pixels as they are
            // in the file.
            options.inScaled = false;

            try {
                in = getContentResolver().openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                // Name is the project_name string plus an underscore and a random number from 0 to
                // 999999.
                String name = getResources().getString(R.string.project_name) + "_" + (int) (Math.random() * 1000000);
                // The orientation is read from the URI; a positive angle rotates the bitmap, and
                // filtering is applied through createBitmap's last argument.
                int angle = BitmapUtils.getImageOrientation(uri, this);
                in.close();
                if (angle > 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(angle);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                //create a new project
                Project project = new Project(name, bitmap.copy(Bitmap.Config.ARGB_8888, true),
                        BitmapUtils.saveImage(this, bitmap, name));
                // The project is inserted into the store before it is opened, so openProject saves
                // its id for the next start.
                project.setImagePath(BitmapUtils.saveImage(this, bitmap, name));
                project.setMaxSize(maxSize);
                project.insert(projectStore);
                openProject(project);
            } catch (Exception e) {
                // The project that was open stays open.
                projectLoaded = currentProject != null;
                Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            projectLoaded = currentProject != null;
            Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
        }
    }

    //---------------------OVERRIDE METHODS-----------------------------

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result that carries a project id, from the project list, opens that project whatever
        // the request code. Only request code 1 with RESULT_OK is treated as a picked image. The
        // id lookup can find nothing, so a missing project is handled by the check below.
        if (intent != null)
            if (intent.hasExtra("projectId")) {
                undoManager.clear();
                openProject(projectStore.findById(intent.getLongExtra("projectId", -1L)));
            } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                undoManager.clear();
                loadImageFromUri(intent.getData());
            }
        // When the open project is no longer in the store, the editor falls back to
        // loadLastProject with the history cleared.
        if (currentProject != null && projectStore.findById(currentProject.getId()) == null) {
            undoManager.clear();
            loadLastProject();
        }
    }

    @Override
    public void onBackPressed() {

        // Writes a mask restored by undo or redo into the project before leaving, then clears it.
        if (pendingBitmap != null) {
            updateProjectBitmap(pendingBitmap);
            pendingBitmap = null;
            currentProject.save(projectStore);
        }

        SharedPreferences sPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sPreferences.edit();

        boolean firstTime = sPreferences.getBoolean("firsttime", true);
        // The first back press ends the first-run state that gates the prompts in updateMenu.
        if (firstTime) {
            editor.putBoolean("firsttime", false);
            editor.apply();
            editor.commit();
        }
        // With the drawer open, back only closes it.
        if (((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START))
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);

        else {

            if (interstitialAd == null)
                loadInterstitialAd();
            // When an interstitial is ready it is shown, and its onAdClosed listener finishes the
            // activity; otherwise the activity finishes at once.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                finish();
                super.onBackPressed();
            }
        }
    }


    /**
     * Defers to the superclass; nothing is rebuilt on a configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("");
        displayMetrics = getResources().getDisplayMetrics();


        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        Log.i("INFO", "MAX_MEMORY:" + max / 1024L);

        // Hardware acceleration is turned on for the window; the main image also gets a hardware
        // layer further down.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_java);

        toolbar = findViewById(R.id.menuBar);
        setSupportActionBar(toolbar);

        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId(getResources().getString(R.string.interID));

        AdRequest.Builder builder = new AdRequest.Builder();

        interstitialAd.loadAd(builder.build());

        // Closing the interstitial finishes the activity, which completes the back press that
        // showed it.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                PictureEditActivity.this.finish();
            }
        });

        // The menu is inflated into the toolbar here and again in onCreateOptionsMenu.
        toolbar.inflateMenu(R.menu.menu_secundario);

        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        bannerAd = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();


        bannerAd.loadAd(adRequest);
        l.a(this, getResources().getString(R.string.appKey), l.a.OFFERWALL, l.a.INTERSTITIAL, l.a.REWARDED_VIDEO, l.a.BANNER);

        l.a(this, getResources().getString(R.string.appKey), l.a.REWARDED_VIDEO);

        com.ironsource.c.c.a.a(this);

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);

        // Redo re-applies the entries returned by undoManager.redo. A mask entry puts that mask
        // back and saves it. A handle entry adds the handle back (or removes it again when the step
        // deleted it), then reopens the project so the renderer picks it up. An empty list does
        // nothing.
        redoButton = findViewById(R.id.btn_redo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                controller.closePanel();
                List<EditState.UndoEntry> list = undoManager.redo();

                if (!list.isEmpty()) {
                    redoButton.setEnabled(true);
                    for (int i = 0; i < list.size(); i++) {
                        EditState.UndoEntry undoEntry = list.get(i);
                        if (undoEntry.isMask()) {
                            Bitmap bitmap = undoEntry.getBitmap();
                            // The restored mask is kept at display size so back, save and preview
                            // can write it into the project again.
                            pendingBitmap = bitmap;
                            controller.setMask(pendingBitmap);
                            updateProjectBitmap(pendingBitmap);
                            currentProject.save(projectStore);
                        } else {

                            Handle handle = undoEntry.getHandle();
                            if (undoEntry.isAdded()) currentProject.addHandle(projectStore, handle);
                            else currentProject.removeHandle(projectStore, handle);
                            currentProject.save(projectStore);
                            // Reopening rebuilds the renderer from the project's stored handles;
                            // it is the same project, so the history survives.
                            openProject(currentProject);

                        }
                    }
                }
            }
        });

        // Undo is the mirror of redo. A mask entry restores the mask stored with it. A handle
        // entry removes that handle (or adds a deleted one back) and then reopens the project.
        undoButton = findViewById(R.id.btn_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                controller.closePanel();
                List<EditState.UndoEntry> list = undoManager.undo();

                if (!list.isEmpty()) {
                    undoButton.setEnabled(true);
                    for (int i = 0; i < list.size(); i++) {
                        EditState.UndoEntry undoEntry = list.get(i);
                        if (undoEntry.isMask()) {
                            Bitmap bitmap = undoEntry.getBitmap();
                            // Same handling as redo: the mask is shown, written into the project
                            // and kept in pendingBitmap.
                            pendingBitmap = bitmap;
                            controller.setMask(pendingBitmap);
                            updateProjectBitmap(pendingBitmap);
                            currentProject.save(projectStore);
                        } else {

                            Handle handle = undoEntry.getHandle();
                            if (undoEntry.isAdded()) currentProject.removeHandle(projectStore, handle);
                            else currentProject.addHandle(projectStore, handle);
                            currentProject.save(projectStore);
                            // The renderer is rebuilt so the removed or restored handle shows in
                            // the next frame.
                            openProject(currentProject);
                        }
                    }
                }
            }
        });

        mainImage = findViewById(R.id.imageView);

        detailToolsImage = findViewById(R.id.imageDetailTools);
        // The logo stays visible until a project is opened; refreshImage hides it.
        detailToolsImage.setImageResource(R.drawable.logo_capa);
        detailToolsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        detailToolsImage.setVisibility(View.VISIBLE);


        // Opens the picker only while no project is loaded; openProject also makes the view
        // unclickable.
        detailToolsImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!projectLoaded) {
                    requestImagePick();
                }
            }
        });

        // Hidden until a tool drag starts and hidden again on ACTION_UP.
        magnifier = findViewById(R.id.imageZoom);
        magnifier.setVisibility(View.INVISIBLE);
        mainImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Both singletons must exist before the listeners below run, since every callback and
        // touch path uses them.
        undoManager = EditState.getInstance();
        controller = MotionTools.attach(this);
        controller.setListener(new MotionTools.EditListener() {

            // The tool callbacks onMotion, onSequence, onStabilize, onMask, onEraseMask and
            // onSelect all turn zoom off and redraw; onZoom is the one that turns it on, and mode
            // 7 keeps it on outside the panel.
            @Override
            public void onMotion() {
                mainImage.setzoomActivated(false);
                refreshImage();
            }

            @Override
            public void onPanelOpen() {
                detailToolsImage.setVisibility(View.INVISIBLE);
                mainImage.resetZoom();
                if (controller.getMode() == 7)
                    mainImage.setzoomActivated(false);
                // The project is reloaded from the store, and its display mask goes to both the
                // controller and the renderer before playback starts, so preview uses the saved
                // mask.
                currentProject.reload(projectStore);
                controller.setMask(currentProject.getDisplayMask());
                renderer.setMask(currentProject.getDisplayMask());
                renderer.start(getApplicationContext());
                // The preview icon shows the playing state while the panel is open; onPanelClose
                // swaps it back.
                if (optionsMenu != null)
                    optionsMenu.findItem(R.id.action_preview).
                            setIcon(BitmapUtils.getTintedDrawable(PictureEditActivity.this, R.drawable.preview_playing, getResources().getColor(R.color.yellow)));
            }

            @Override
            public void onDurationChanged(int duration) {
                // While the slider moves, only the renderer gets the new duration; the project is
                // saved once the change ends.
                renderer.setDuration(duration);
            }

            @Override
            public void onPanelClose() {
                // Restores zoom for mode 7, stops playback and redraws the still frame.
                if (controller.getMode() == 7)
                    mainImage.setzoomActivated(true);

                if (renderer != null)
                    renderer.stop(PictureEditActivity.this);
                if (optionsMenu != null)
                    optionsMenu.findItem(R.id.action_preview).setIcon(BitmapUtils.getTintedDrawable(PictureEditActivity.this, R.drawable.preview_stopped, getResources().getColor(R.color.yellow)));
                refreshImage();
            }

            @Override
            public void onDurationChangeEnd(int duration) {
                renderer.setDuration(duration);
                currentProject.setDuration(duration);
                currentProject.save(projectStore);
            }

            @Override
            public void onSequence() {
                mainImage.setzoomActivated(false);
                refreshImage();
            }

            // Builds a preview of the brush at full image size. The brush bitmap is centred on a
            // canvas the size of the current frame. For example, a 1080-wide frame and a 200-wide
            // brush give offsetX = 540 - 100 = 440.
            @Override
            public void onMaskRadiusChanged(int maskRadius, Bitmap preview) {
                if (preview != null) {
                    // Needs a frame drawn by refreshImage, because the canvas takes
                    // currentBitmap's size. The brush is drawn with the controller's mask alpha.
                    Bitmap mask = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mask);
                    float offsetX = canvas.getWidth() / 2.0f - preview.getWidth() / 2.0f;
                    float offsetY = canvas.getHeight() / 2.0f - preview.getHeight() / 2.0f;
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setFilterBitmap(true);
                    paint.setAlpha(MotionTools.getMaskAlpha());
                    canvas.drawBitmap(preview, offsetX, offsetY, paint);
                    detailToolsImage.setImageBitmap(mask);
                    detailToolsImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStabilize() {
                mainImage.setzoomActivated(false);
                refreshImage();
            }

            @Override
            public void onDelete() {

                // The removed handles are recorded with false, so undo adds them back and redo
                // removes them again. The selection is cleared before the handles leave the
                // project.
                List<Handle> list = renderer.getSelectedHandles();
                if (list != null && !list.isEmpty()) {
                    undoManager.recordHandles(list, false);
                    renderer.clearSelection();
                    currentProject.removeHandles(projectStore, list);
                }
                // The delete control is hidden even when nothing was selected.
                controller.setDeleteVisible(false);
                mainImage.setzoomActivated(false);
                refreshImage();
                updateMenu(optionsMenu);
            }

            @Override
            public void onMask() {
                mainImage.setzoomActivated(false);
                refreshImage();
            }

            @Override
            public void onZoom() {
                mainImage.setzoomActivated(true);
                refreshImage();
            }

            @Override
            public void onEraseMask() {
                mainImage.setzoomActivated(false);
                refreshImage();
            }

            @Override
            public void onSelect() {
                mainImage.setzoomActivated(false);
                refreshImage();
            }

            @Override
            public void onMotionRadiusChanged(int motionRadius, Bitmap bitmap) {
                if (bitmap != null) {
                    // Builds a strip 50 pixels tall and as wide as the frame, filled with black at
                    // the mask alpha. The preview is centred horizontally with its top at y = 25.
                    // For a 1080-wide frame and a 100-wide preview, x = 540 - 50 = 490.
                    Bitmap motion = Bitmap.createBitmap(currentBitmap.getWidth(), 50, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(motion);
                    canvas.drawColor(Color.argb(MotionTools.getMaskAlpha(), 0, 0, 0));
                    canvas.drawBitmap(bitmap, motion.getWidth() / 2 - bitmap.getWidth() / 2,
                            motion.getHeight() / 2, null);

                    detailToolsImage.setImageBitmap(motion);
                    detailToolsImage.setVisibility(View.VISIBLE);
                }
                else {
                    // Without a preview bitmap the change only redraws the frame.
                    mainImage.setzoomActivated(false);
                    refreshImage();
                }

            }
        });


        // Each pinch step redraws so the render and the magnifier use the new zoom scale.
        mainImage.setScaleListener(new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                refreshImage();
                return super.onScale(scaleGestureDetector);
            }
        });

        mainImage.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While no project is loaded or the preview panel is open, the listener returns
                // false and leaves the event to the view.
                if (projectLoaded) {
                    if (!controller.isPanelOpen()) {
                        // Uses the pointer that caused the event. Only the plain down, move and up
                        // actions are handled below; any other action returns false.
                        int pointerIndex = motionEvent.getActionIndex();
                        float[] touchCoordinates = new float[]{
                                motionEvent.getX(pointerIndex),
                                motionEvent.getY(pointerIndex)
                        };

                        // Maps view coordinates to bitmap coordinates through the inverted image
                        // matrix plus the scroll offset. With a matrix that only scales by 2, a
                        // touch at (300, 200) maps to (150, 100).
                        Matrix matrix = new Matrix();
                        mainImage.getImageMatrix().invert(matrix);
                        matrix.postTranslate(mainImage.getScrollX(), mainImage.getScrollY());
                        matrix.mapPoints(touchCoordinates);
                        float touchX = touchCoordinates[0];
                        float touchY = touchCoordinates[1];

                        // Handle at the current point: the pending handle in mode 2, the end point
                        // for selection in mode 4, and the distance probe in mode 5.
                        Handle handle = new Handle(touchX, touchY, true);
                        controller.setVelocityVisible(false);

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            touching = true;
                            touchDownX = touchX;
                            touchDownY = touchY;

                            currentStroke = new Handle(touchDownX, touchDownY, true);
                            switch (controller.getMode()) {
                                // Mode 1 drags out a single handle.
                                case 1:
                                    alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                    currentStroke = new Handle(touchDownX, touchDownY, false);
                                    // A new handle is added only when it is not near an existing
                                    // one. In that case the drag edits the new handle's end point.
                                    if (!renderer.isNearHandle(currentStroke)) {
                                        currentProject.addHandle(projectStore, currentStroke);
                                        renderer.addHandle(currentStroke);
                                    }
                                    magnifier.moveTo(touchX, touchY);
                                    magnifier.setVisibility(View.VISIBLE);
                                    break;

                                // Mode 4 starts a new selection, so any earlier one is cleared.
                                case 4:
                                    controller.deselectAll();
                                    break;

                                case 3:
                                    alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                    controller.setShowCircle(true);
                                    // The mask is copied before the first erase so the whole
                                    // stroke can be undone as one step; a null mask stays null.
                                    backupBitmap = MotionTools.getMaskBitmap();
                                    if (backupBitmap != null)
                                        backupBitmap = backupBitmap.copy(Bitmap.Config.ARGB_8888, true);

                                    // Mode 3 edits the mask at the down point as well as along the
                                    // drag.
                                    controller.eraseAt(touchDownX, touchDownY, mainImage.getZoomScale());
                                    refreshImage();
                                    magnifier.moveTo(touchX, touchY);
                                    magnifier.setVisibility(View.VISIBLE);
                                    break;

                                case 2:
                                    alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                    refreshImage();
                                    magnifier.moveTo(touchX, touchY);
                                    magnifier.setVisibility(View.VISIBLE);
                                    // Mode 2 only previews the handle; it is added to the project
                                    // on ACTION_UP.
                                    renderer.setPendingHandle(handle);
                                    break;

                                case 5:
                                    alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                    currentStroke = new Handle(touchDownX, touchDownY, false);
                                    // Every drag starts its own list, also one that begins near a
                                    // handle and so adds none here.
                                    currentStrokes = new CopyOnWriteArrayList();
                                    if (!renderer.isNearHandle(currentStroke)) {
                                        currentProject.addHandle(projectStore, currentStroke);
                                        renderer.addHandle(currentStroke);
                                        currentStrokes.add(currentStroke);
                                    }
                                    magnifier.moveTo(touchX, touchY);
                                    magnifier.setVisibility(View.VISIBLE);
                                    break;

                                case 6:
                                    alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                    controller.setShowCircle(true);
                                    // Mode 6 takes the same backup as mode 3 and calls cropAt
                                    // instead of eraseAt.
                                    backupBitmap = MotionTools.getMaskBitmap();
                                    if (backupBitmap != null) {
                                        backupBitmap = backupBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    }
                                    controller.cropAt(touchDownX, touchDownY, mainImage.getZoomScale());
                                    refreshImage();
                                    magnifier.moveTo(touchX, touchY);
                                    magnifier.setVisibility(View.VISIBLE);
                                    break;

                                default:
                                    break;
                            }
                            // Every handled down event redraws once more and consumes the event.
                            refreshImage();
                            return true;
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            if (touching) {
                                switch (controller.getMode()) {
                                    case 1:
                                        alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                        // Mode 1 only moves the end point in memory; the store is
                                        // updated on ACTION_UP.
                                        currentStroke.setEnd(touchX, touchY);
                                        magnifier.moveTo(touchX, touchY);
                                        break;

                                    case 2:
                                        alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                        refreshImage();
                                        magnifier.moveTo(touchX, touchY);
                                        renderer.setPendingHandle(handle);
                                        break;

                                    case 3:
                                        alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                        controller.eraseAt(touchX, touchY, mainImage.getZoomScale());
                                        refreshImage();
                                        magnifier.moveTo(touchX, touchY);
                                        break;

                                    case 5:
                                        alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                        // Mode 5 starts a new handle each time the pointer is at
                                        // least one motion radius, in image pixels, from the
                                        // current one. A radius of 60 at zoom 2 gives 30. The
                                        // finished handle is saved with its end at this point, and
                                        // the next one begins there.
                                        currentStroke.setEnd(touchX, touchY);
                                        float distance = currentStroke.distanceTo(handle);
                                        if (distance >= controller.getMotionRadius() / mainImage.getZoomScale()) {
                                            currentProject.updateHandle(projectStore, currentStroke);
                                            currentStroke = new Handle(touchX, touchY, false);
                                            currentProject.addHandle(projectStore, currentStroke);
                                            renderer.addHandle(currentStroke);
                                            currentStrokes.add(currentStroke);
                                        }
                                        magnifier.moveTo(touchX, touchY);
                                        break;

                                    case 6:
                                        alignMagnifier(motionEvent.getX(), motionEvent.getY());
                                        controller.cropAt(touchX, touchY, mainImage.getZoomScale());
                                        refreshImage();
                                        magnifier.moveTo(touchX, touchY);
                                        break;

                                    case 4:
                                        // The rectangle runs from the down point to the current
                                        // point; the delete control is shown only while the
                                        // renderer has a selection.
                                        controller.selectArea(currentStroke, handle, 1.0f / mainImage.getZoomScale());
                                        if (!renderer.hasSelection()) {
                                            controller.setDeleteVisible(false);
                                        } else {
                                            controller.setDeleteVisible(true);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Each move redraws, also in modes that did not change anything.
                                refreshImage();
                            }
                            // Moves are consumed even when no drag is active.
                            return true;
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            touching = false;
                            magnifier.setVisibility(View.INVISIBLE);
                            switch (controller.getMode()) {
                                case 1:
                                    // A drag that began near a handle added nothing, so there is nothing to record.
                                    if (currentStroke.getId() == -1) break;
                                    currentStroke.setEnd(touchX, touchY);
                                    currentProject.updateHandle(projectStore, currentStroke);
                                    undoManager.recordHandle(currentStroke, true);
                                    break;
                                case 2:
                                    // The previewed handle is committed, recorded as added, and
                                    // the preview is cleared.
                                    currentProject.addHandle(projectStore, handle);
                                    renderer.addHandle(handle);
                                    undoManager.recordHandle(handle, true);
                                    renderer.setPendingHandle(null);
                                    break;
                                case 3:
                                    controller.setShowCircle(false);
                                    Bitmap editedMask = MotionTools.getMaskBitmap();
                                    // The finished stroke goes to the project, and the before and
                                    // after masks form one undo entry. Mode 3 records true and
                                    // mode 6 records false.
                                    updateProjectBitmap(editedMask);
                                    // The stroke is saved over any mask restored by undo.
                                    pendingBitmap = null;
                                    undoManager.recordMask(backupBitmap, editedMask, true);
                                    break;

                                case 6:
                                    controller.setShowCircle(false);
                                    Bitmap erasedMask = MotionTools.getMaskBitmap();
                                    updateProjectBitmap(erasedMask);
                                    pendingBitmap = null;
                                    undoManager.recordMask(backupBitmap, erasedMask, false);
                                    break;
                                case 5:
                                    // A last handle shorter than half the motion radius, in image
                                    // pixels, is dropped if the drag made more than one. With
                                    // radius 60 at zoom 1 the limit is 30. The rest are recorded
                                    // as one undo step.
                                    if (currentStrokes.size() > 1 && currentStroke.distanceTo(handle) < (controller.getMotionRadius()*0.5f / mainImage.getZoomScale())) {
                                        currentProject.removeHandle(projectStore, currentStroke);
                                        renderer.removeHandle(currentStroke);
                                        currentStrokes.remove(currentStroke);
                                    } else {
                                        currentStroke.setEnd(touchX, touchY);
                                        currentProject.updateHandle(projectStore, currentStroke);
                                    }
                                    undoManager.recordHandles(currentStrokes, true);
                                    break;

                                case 4:
                                    // Applies the final rectangle, then resets the controller's
                                    // selection flag.
                                    controller.selectArea(currentStroke, handle, 1.0f / mainImage.getZoomScale());
                                    controller.setHasSelection(false);
                                    break;

                                default:
                                    break;
                            }

                            // After each drag the frame and menu are refreshed, which may advance
                            // the first-run prompts.
                            refreshImage();
                            updateMenu(optionsMenu);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Pinch zoom starts on only when the controller begins in mode 7.
        if (controller.getMode() == 7)
            mainImage.setzoomActivated(true);
        else
            mainImage.setzoomActivated(false);


        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            // A fresh launch from a shared image opens it as a new project; the return skips
            // loading the last project.
            if ((Intent.ACTION_SEND.equals(action)) && (type != null) && (type.startsWith("image/"))) {
                undoManager.clear();
                loadImageFromUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                return;
            }
        }

        // In other cases the last project is opened, but only after the storage permissions are
        // granted.
        permissionCallback = new PermissionCallback() {
            public void onPermissionGranted() {
                Log.i("INFO", "LOADING LAST PROJECT ....");
                loadLastProject();
            }
        };
        BitmapUtils.requestPermissionsWithRationale(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, getResources().getText(R.string.permission_read_write).toString(), getResources().getText(R.string.permission_text).toString(), 2, permissionCallback);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so updateMenu and the panel callbacks can change the items later.
        optionsMenu = menu;
        toolbar.inflateMenu(R.menu.menu_secundario);
        updateMenu(menu);
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onLowMemory() {
        // Asks the runtime for a collection before passing the event on.
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);

            case R.id.new_image:
                requestImagePick();
                return true;


            // Only visible while a project is open. A pending restored mask is written first
            // (pendingBitmap is kept), then the project is saved and passed to SaveActivity with
            // the controller's duration.
            case R.id.action_save:
                if (pendingBitmap != null) {
                    updateProjectBitmap(pendingBitmap);
                }
                currentProject.save(projectStore);
                controller.deselectAll();
                controller.closePanel();
                mainImage.resetZoom();
                Intent intent = new Intent(this, SaveActivity.class);
                intent.putExtra(SaveActivity.EXTRA_PROJECT, currentProject);
                intent.putExtra(SaveActivity.EXTRA_SPEED, controller.duration);
                startActivity(intent);
                return true;


            case R.id.action_preview:
                // The pending mask is saved before the panel opens, because onPanelOpen reloads
                // the project from the store.
                if (pendingBitmap != null) {
                    updateProjectBitmap(pendingBitmap);
                }
                currentProject.save(projectStore);
                controller.deselectAll();
                if (controller.isPanelOpen()) {
                    controller.closePanel();
                } else {
                    controller.openPanel();
                }
                return true;

        }

    }


    protected void onPause() {
        l.b(this);
        // The preview panel is closed whenever the activity leaves the foreground.
        controller.closePanel();
        super.onPause();
    }


    protected void onPostResume() {
        super.onPostResume();
        // A rewarded video is requested again on every resume.
        rewardedVideoAd.loadAd(getResources().getString(R.string.rewardID), new AdRequest.Builder().build());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permission requests in this class use code 2; any other code is ignored.
        if (requestCode != 2) {
            return;
        }

        // An interrupted request comes back with no results, which grants nothing.
        boolean granted = grantResults.length > 0;

        for (int i = 0; i < grantResults.length; i++) {
            // All results must be granted. For [GRANTED, DENIED], granted turns false at the
            // second entry and the loop stops.
            granted = granted & grantResults[i] == PackageManager.PERMISSION_GRANTED;

            if (!granted)
                break;
        }

        if (granted) {
            // Runs whichever callback was stored last: open the picker or load the last project.
            permissionCallback.onPermissionGranted();
        }
    }


    public void onResume() {
        l.b(this);
        super.onResume();
    }


    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Action run once the storage permissions of request code 2 are granted; the activity keeps
     * only the most recent one in permissionCallback.
     */
    public interface PermissionCallback {
        void onPermissionGranted();
    }

}
