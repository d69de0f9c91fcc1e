/*
 * Runs the picture editor's tool panel as one shared instance. attach binds it to an Activity and
 * rebuilds its views. Two floating-button menus pick a tool mode, and two seek bars set the brush
 * or motion radius and the animation duration, each change going to a single EditListener that
 * must be set before any menu pick. The inner MaskDrawer keeps the drawn mask: eraseAt paints
 * brush circles into it and cropAt clears them, each returning the region it changed. drawOverlay
 * composites that mask, the dashed selection rectangle from selectArea and the brush outline onto
 * a bitmap, scaling line widths by the zoom factor.
 */
package com.evnoto.motionpicture.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evnoto.motionpicture.PictureEditActivity;
import com.evnoto.motionpicture.R;
import com.evnoto.motionpicture.model.Handle;
import com.evnoto.motionpicture.model.Sizes;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.c_2;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MotionTools implements View.OnClickListener {
    /**
     * Base line width in bitmap pixels for the selection rectangle and brush outline; drawOverlay
     * divides it by the zoom factor, and createMaskPreview pads the preview by twice this value.
     */
    private static float strokeWidth = 4.0f;
    /**
     * Bounds for motionRadius in sequence mode: the brush bar runs 0..216 and adds minRadius back,
     * so the radius stays within 24..240.
     */
    public static final int minRadius;
    public static final int maxRadius;
    /**
     * Public and static, so other classes can read or write it directly; openPanel, closePanel and
     * initViews are the writers shown here.
     */
    public static boolean panelOpen;
    private static final int defaultRadius;
    /**
     * The single instance returned by attach and read by the static getters.
     */
    private static MotionTools instance;

    static {
        // defaultRadius is the starting motionRadius, which puts the brush bar at 64 - 24 = 40
        // when sequence mode opens.
        defaultRadius = 64;
        minRadius = 24;
        maxRadius = 240;
    }

    Drawable cardBackground;
    EditState editState;
    private Activity activity;
    private RapidFloatingActionButton maskButton;
    private RapidFloatingActionButton motionButton;
    private RapidFloatingActionLayout maskLayout;
    private RapidFloatingActionLayout motionLayout;
    private FloatingActionButton deleteButton;
    private MaskDrawer maskDrawer;
    private SeekBar brushSeekBar;
    private SeekBar tempoSeekBar;
    private RelativeLayout subToolMaskLayout;
    private LinearLayout subToolVelocityLayout;
    private ImageView previewImage;
    private Paint fillPaint;
    private Paint outlinePaint;
    private Paint selectionPaint;
    /**
     * Alpha used when the mask is shown; initViews passes it to MaskDrawer.setAlpha, and
     * getMaskAlpha falls back to the same 150 when there is no instance.
     */
    private int maskAlpha = 150;
    private boolean showTools = true;
    private int selectedTool = -1;
    private boolean maskMode = false;
    /**
     * Last point passed to cropAt or eraseAt; drawOverlay centres the brush outline there while
     * showCircle is set.
     */
    private float touchX;
    private float touchY;
    private boolean showCircle = false;
    private boolean hasSelection = false;
    /**
     * Mask brush radius in bitmap pixels at zoom 1; the brush bar maps progress 0..97 to 3..100,
     * so the initial 20 shows as progress 17.
     */
    private int maskRadius = 20;
    /**
     * Selection corners, held by reference, so drawOverlay reads their current coordinates each
     * time it draws.
     */
    private Handle startHandle;
    private Handle endHandle;
    private EditListener listener;
    private boolean locked = false;
    private int motionRadius = defaultRadius;
    /**
     * Animation duration in milliseconds; the tempo bar's listener rewrites it as 10000 minus the
     * progress, so values coming from the bar fall in 2000..10000.
     */
    public int duration = 10000;
    // 1 motion, 2 stabilize, 3 mask, 4 select, 5 sequence, 6 erase mask, 7 zoom
    private int mode = 0;
    private c_2 motionHelper;
    private c_2 maskHelper;
    /**
     * Cleared by the a() callback of the mask menu's hint builder; once false, picking a mask tool
     * skips the hint even while both tutorial flags are set.
     */
    private boolean showMaskHint = true;

    /**
     * Private so that attach is the only way to obtain the instance.
     */
    private MotionTools() {
    }

    /**
     * Creates the instance on first use. On every call it then rebinds it to the given Activity
     * and reruns initViews, which builds a new MaskDrawer, so any mask drawn before is dropped.
     * Mode, both radii, duration and the listener carry over.
     */
    public static MotionTools attach(Activity a) {
        if (instance == null) {
            instance = new MotionTools();
        }
        instance.activity = a;
        instance.initViews();
        return instance;
    }

    /**
     * Returns the live mask bitmap, or null when there is no instance or no mask has been drawn
     * since the last clear.
     */
    public static Bitmap getMaskBitmap() {
        if (instance != null) {
            return instance.maskDrawer.maskBitmap;
        }
        return null;
    }

    /**
     * Reads the mask brush radius from the shared instance, so attach must have run first;
     * createMaskPreview, drawOverlay and MaskDrawer all size the brush from here.
     */
    public static int getBrushRadius() {
        return instance.maskRadius;
    }

    public static int getMaskAlpha() {
        if (instance == null) {
            return 150;
        }
        return instance.maskAlpha;
    }

    /**
     * Falls back to red without an instance, the colour MaskDrawer's brush paint starts with.
     */
    public static int getMaskColor() {
        if (instance == null) {
            return Color.RED;
        }
        return instance.maskDrawer.getColor();
    }

    /**
     * Draws a horizontal handle whose length equals motionRadius, inset 5 px on each side: at the
     * default 64 the bitmap is 74x10 and the line runs from (5,5) to (69,5).
     */
    private Bitmap createMotionPreview() {
        Bitmap bmp = Bitmap.createBitmap(motionRadius + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Handle h = new Handle(5f, 5f, motionRadius + 5, 5f);
        h.drawLine(c, 0xff, 1f);
        h.drawPoints(c, 0xff, 1f);
        return bmp;
    }

    /**
     * Renders the brush as a filled circle with a white outline, centred in a square of side 2r +
     * 2*strokeWidth. With r = 20 that is 48x48 with the circle at (24,24), leaving room for the
     * outline stroke. The fill is red in mask mode 3 and green in every other mode, which from the
     * menus means erase mode 6.
     */
    private Bitmap createMaskPreview() {
        Bitmap bmp = Bitmap.createBitmap(
                Math.round((getBrushRadius() * 2) + strokeWidth * 2),
                Math.round((getBrushRadius() * 2) + strokeWidth * 2),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        outlinePaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(mode == 3 ? Color.RED : Color.GREEN);

        c.drawCircle(Math.round(bmp.getWidth() / 2f), Math.round(bmp.getHeight() / 2f), getBrushRadius(), fillPaint);
        c.drawCircle(Math.round(bmp.getWidth() / 2f), Math.round(bmp.getHeight() / 2f), getBrushRadius(), outlinePaint);

        return bmp;
    }

    /**
     * Stores the touch point so drawOverlay draws the brush circle there. zoomFactor divides the
     * brush radius. Returns null when there is no mask yet.
     */
    public Bitmap cropAt(float x, float y, float zoomFactor) {
        touchX = x;
        touchY = y;
        return maskDrawer.crop(x, y, zoomFactor);
    }

    /**
     * Clears the selected flag on every handle HandleManager iterates and hides the delete button;
     * the selection rectangle stays drawn until setHasSelection(false).
     */
    public void deselectAll() {
        HandleManager.getInstance().forEach(h -> h.setSelected(false));

        deleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Each setProgress that changes the bar runs the tempo listener with fromUser false, which
     * only recomputes duration, so the field ends as 10000 minus the final progress. The steps to
     * 1 and 2 make the final value differ from the bar's current one, unless it is 2, which the
     * second step already applied. Example: 6000 gives progress 4000, then 10000 - 4000 = 6000
     * again; 1000 asks for 9000, SeekBar clamps to 8000, and duration becomes 2000.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        tempoSeekBar.setProgress(1);
        tempoSeekBar.setProgress(2);
        tempoSeekBar.setProgress(10000 - duration);
    }

    /**
     * Null drops the mask; otherwise MaskDrawer keeps its own mutable copy.
     */
    public void setMask(Bitmap mask) {
        if (mask == null) {
            maskDrawer.clear();
        } else {
            maskDrawer.setBitmap(mask);
        }
    }

    /**
     * Draws onto b in place, in this order: the mask at brush alpha, the dashed rectangle when
     * both corners are set and hasSelection is true, then the brush outline when showCircle is
     * true. b must be mutable and use the mask's image coordinates, because the mask is drawn at
     * the origin.
     */
    public void drawOverlay(Bitmap b, float zoomFactor) {
        maskDrawer.drawMaskOnto(b);
        Canvas c = new Canvas(b);

        // Scaled down by the zoom but never below half the base width: zoom 2 gives 2, zoom 4
        // still gives 2, and zoom 0.5 gives 8.
        float strokeAdapted = Math.max(strokeWidth / zoomFactor, strokeWidth / 2f);
        if (startHandle != null && endHandle != null && hasSelection) {
            // One dash length on and two off, both divided by the zoom like the stroke width.
            selectionPaint.setPathEffect(new DashPathEffect(new float[]{
                    Sizes.dashLength / zoomFactor, Sizes.dashLength * 2 / zoomFactor}, 0));
            selectionPaint.setStrokeWidth(strokeAdapted);
            c.drawRect(startHandle.getX(), startHandle.getY(), endHandle.getX(), endHandle.getY(), selectionPaint);
        }

        if (showCircle) {
            outlinePaint.setStrokeWidth(strokeAdapted);
            c.drawCircle(touchX, touchY, getBrushRadius() / zoomFactor, outlinePaint);
        }
    }

    /**
     * Normalises the corners into a rounded Rect and sets each handle's selected flag to whether
     * its rounded position lies inside; Rect.contains excludes the right and bottom edges. The
     * corners are stored, and hasSelection is set so that drawOverlay draws the rectangle.
     */
    public void selectArea(Handle startHandle, Handle endHandle, float zoomFactor) {
        this.startHandle = startHandle;
        this.endHandle = endHandle;
        float xmin = endHandle.getX() < startHandle.getX() ? endHandle.getX() : startHandle.getX();
        float ymin = endHandle.getY() < startHandle.getY() ? endHandle.getY() : startHandle.getY();
        float xmax = endHandle.getX() > startHandle.getX() ? endHandle.getX() : startHandle.getX();
        float ymax = endHandle.getY() > startHandle.getY() ? endHandle.getY() : startHandle.getY();
        Rect selection = new Rect(Math.round(xmin), Math.round(ymin), Math.round(xmax), Math.round(ymax));

        hasSelection = true;
        HandleManager.getInstance().forEach(h -> h.setSelected(selection.contains(Math.round(h.getX()), Math.round(h.getY()))));
        // Pixel radius at zoom 1 for the short-drag pass below; it grows with the zoom, so zoom 2
        // gives 40.
        final double selectivity = 20.0;
        // A short drag selects the handles near the start point instead of an area
        if (startHandle.distanceTo(endHandle) <= zoomFactor * selectivity) {
            HandleManager.getInstance().forEach(h -> {
                if (h.isNear(startHandle, zoomFactor * selectivity)) {
                    h.setSelected(true);
                    // The delete button is shown only here, when the short-drag pass marks a
                    // handle; the area pass above never changes its visibility.
                    deleteButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    /**
     * Only toggles whether drawOverlay draws the rectangle; handle flags are left as they are.
     */
    public void setHasSelection(boolean selected) {
        this.hasSelection = selected;
    }

    /**
     * Adds the brush circle at (x, y) to the mask through MaskDrawer.erase, creating the mask on
     * first use; the returned bitmap holds only the part of the circle that was not masked before.
     */
    public Bitmap eraseAt(float x, float y, float zoomFactor) {
        touchX = x;
        touchY = y;
        return maskDrawer.erase(x, y, zoomFactor);
    }

    public void setShowCircle(boolean show) {
        this.showCircle = show;
    }

    public int getMotionRadius() {
        return motionRadius;
    }

    public void setDeleteVisible(boolean visible) {
        deleteButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows or hides both menu buttons together.
     */
    public void setFabVisible(boolean visible) {
        motionButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        maskButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public int getMode() {
        return mode;
    }

    public void setVelocityVisible(boolean visible) {
        subToolVelocityLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Writes PictureEditActivity's static undo and redo buttons, so those views must exist before
     * this runs.
     */
    public void setEditButtonsVisible(boolean visible) {
        PictureEditActivity.undoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        PictureEditActivity.redoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads the static flag, so it reflects writes made from any caller.
     */
    public boolean isPanelOpen() {
        return panelOpen;
    }

    /**
     * Hides both sub-tool layouts; the callback is skipped when no listener is set.
     */
    public void closePanel() {
        panelOpen = false;
        subToolMaskLayout.setVisibility(View.INVISIBLE);
        subToolVelocityLayout.setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.onPanelClose();
        }
    }

    /**
     * Shows only the velocity layout and hides the brush-size layout, so at most one sub-tool is
     * visible.
     */
    public void openPanel() {
        panelOpen = true;
        subToolMaskLayout.setVisibility(View.INVISIBLE);
        subToolVelocityLayout.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onPanelOpen();
        }
    }

    /**
     * Must run after activity is set, as attach does. It builds a fresh MaskDrawer first because
     * fillPaint copies its alpha and colour, then finds the views, builds both menus and registers
     * the seek-bar listeners. It ends with no mask, the mask shown at maskAlpha and the panel
     * closed.
     */
    public void initViews() {
        //Initialize painter
        maskDrawer = new MaskDrawer();
        editState = EditState.getInstance();
        previewImage = activity.findViewById(R.id.detailsTop);
        previewImage.setVisibility(View.INVISIBLE);

        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setFilterBitmap(true);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(Color.WHITE);
        selectionPaint.setStrokeWidth(strokeWidth);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setFilterBitmap(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(maskDrawer.getAlpha());
        fillPaint.setColor(maskDrawer.getColor());

        cardBackground = activity.getResources().getDrawable(R.drawable.bg_card_transparent);

        deleteButton = activity.findViewById(R.id.btnDelete);
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setImageResource(R.drawable.ic_delete);
        // In the code shown, only the delete button uses this class as its click listener, so its
        // taps reach onClick's delete branch.
        deleteButton.setOnClickListener(this);

        //motion button
        motionButton = activity.findViewById(R.id.rfab);
        maskButton = activity.findViewById(R.id.rfab2);
        motionLayout = activity.findViewById(R.id.rfal);
        maskLayout = activity.findViewById(R.id.rfal2);

        // Items are added as Motion, Sequence, Stabilize, Select and Zoom, tagged 0..4; the switch
        // below uses the same positions, so reordering the list means changing the switch with it.
        com.wangjie.rapidfloatingactionbutton.b.a.b rfaContent = new com.wangjie.rapidfloatingactionbutton.b.a.b(activity);
        List items = new ArrayList<>();
        // Motion
        items.add(((com.wangjie.rapidfloatingactionbutton.b.a.a) new com.wangjie.rapidfloatingactionbutton.b.a.a()
                .a("Motion")
                .a(R.drawable.tool_movement)
                .a((Integer) Color.parseColor("#f7c63e"))
                .b((Integer) Color.BLACK)
                .c((Integer) Color.parseColor("#f7c63e")))
                .a((Object) 0)
                .a(cardBackground)
        );
        // Sequence
        items.add(((com.wangjie.rapidfloatingactionbutton.b.a.a) new com.wangjie.rapidfloatingactionbutton.b.a.a()
                .a("Sequence")
                .a(R.drawable.tool_mov_sequence)
                .a((Integer) Color.parseColor("#f7c63e"))
                .b((Integer) Color.BLACK)
                .c((Integer) Color.parseColor("#f7c63e"))
                .d((Integer) 14))
                .a((Object) 1)
                .a(cardBackground)
        );
        // Stabilize
        items.add(((com.wangjie.rapidfloatingactionbutton.b.a.a) new com.wangjie.rapidfloatingactionbutton.b.a.a()
                .a("Stabilize")
                .a(R.drawable.tool_estabilizar)
                .a((Integer) Color.parseColor("#f7c63e"))
                .b((Integer) Color.BLACK)
                .c((Integer) Color.parseColor("#f7c63e")))
                .a((Object) 2)
                .a(cardBackground)
        );
        // Select
        items.add(((com.wangjie.rapidfloatingactionbutton.b.a.a) new com.wangjie.rapidfloatingactionbutton.b.a.a()
                .a("Select")
                .a(R.drawable.tool_remover_points)
                .a((Integer) Color.parseColor("#f7c63e"))
                .b((Integer) Color.BLACK)
                .c((Integer) Color.parseColor("#f7c63e")))
                .a((Object) 3)
                .a(cardBackground)
        );
        // Zoom
        items.add(((com.wangjie.rapidfloatingactionbutton.b.a.a) new com.wangjie.rapidfloatingactionbutton.b.a.a()
                .a("Zoom")
                .a(R.drawable.tool_zoom)
                .a((Integer) Color.parseColor("#f7c63e"))
                .b((Integer) Color.BLACK)
                .c((Integer) Color.parseColor("#f7c63e")))
                .a((Object) 4)
                .a(cardBackground)
        );

        rfaContent
                .a(items)
                .a(5)
                .b(R.color.yellow)
                .c(5)
                .setRight(30);

        motionHelper = new c_2(activity, motionLayout, motionButton, rfaContent).a();

        motionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles undo and redo together: hides both when redo is showing, otherwise shows
                // both.
                setEditButtonsVisible(PictureEditActivity.redoButton.getVisibility() != View.VISIBLE);
                motionHelper.c();
            }
        });

        rfaContent.setOnRapidFloatingActionContentLabelListListener(
                new com.wangjie.rapidfloatingactionbutton.b.a.b.a() {
                    @Override
                    public void a(int index, com.wangjie.rapidfloatingactionbutton.b.a.a item) {
                        motionHelper.c();
                    }

                    // Hides undo and redo and closes the panel, runs the hint sequence if both
                    // tutorial flags are set, then maps position to mode: 0 to 1, 1 to 5, 2 to 2,
                    // 3 to 4 and 4 to 7.
                    @Override
                    public void b(int position, com.wangjie.rapidfloatingactionbutton.b.a.a item) {
                        setEditButtonsVisible(false);
                        closePanel();
                        // Both flags are cleared before the sequence is built, so a later pick
                        // won't start it again unless other code sets them.
                        if (PictureEditActivity.tutorialRunning && PictureEditActivity.tutorialReady) {
                            subToolMaskLayout.setVisibility(View.INVISIBLE);
                            PictureEditActivity.tutorialReady = false;
                            PictureEditActivity.tutorialRunning = false;
                            new com.d.a.c(activity)
                                    .a(
                                            com.d.a.b.a(activity.findViewById(R.id.rfab), "Motion", "For give life and direct the effect to each point you want.")
                                                    .c(false)
                                                    .h(android.R.color.black)
                                                    .a(R.color.yellow)
                                                    .b(R.color.colorAccent)
                                                    .c(android.R.color.white)
                                                    .a(activity.getResources().getDrawable(R.drawable.tool_movement)),
                                            com.d.a.b.a(activity.findViewById(R.id.rfab), "Sequence", "Use it to give Motion to Area in Sequence")
                                                    .c(false)
                                                    .h(android.R.color.black)
                                                    .a(R.color.yellow)
                                                    .b(R.color.colorAccent)
                                                    .c(android.R.color.white)
                                                    .a(activity.getResources().getDrawable(R.drawable.tool_mov_sequence)),
                                            com.d.a.b.a(activity.findViewById(R.id.rfab), "Stabilizer", "Put Point in the Portion to Which You Want to make Stable")
                                                    .c(false)
                                                    .h(android.R.color.black)
                                                    .a(R.color.yellow)
                                                    .b(R.color.colorAccent)
                                                    .c(android.R.color.white)
                                                    .a(activity.getResources().getDrawable(R.drawable.tool_estabilizar)),
                                            com.d.a.b.a(activity.findViewById(R.id.rfab), "Point Selecter", "You Can Select Stabilize Point and Motion Which You Want to remove")
                                                    .c(false)
                                                    .h(android.R.color.black)
                                                    .a(R.color.yellow)
                                                    .b(R.color.colorAccent)
                                                    .c(android.R.color.white)
                                                    .a(activity.getResources().getDrawable(R.drawable.tool_remover_points)),
                                            com.d.a.b.a(activity.findViewById(R.id.rfab), "Zoom", "Use it to Zoom Image")
                                                    .c(false)
                                                    .h(android.R.color.black)
                                                    .a(R.color.yellow)
                                                    .b(R.color.colorAccent)
                                                    .c(android.R.color.white)
                                                    .a(activity.getResources().getDrawable(R.drawable.tool_zoom))
                                    ).a(new com.d.a.c.a() {
                                @Override
                                public void a() {
                                    PictureEditActivity.tutorialRunning = false;
                                    PictureEditActivity.tutorialReady = false;
                                }

                                @Override
                                public void a(com.d.a.b lastTarget) {

                                }

                                @Override
                                public void a(com.d.a.b lastTarget, boolean targetClicked) {

                                }
                            }).a();
                        }
                        motionHelper.c();
                        switch (position) {
                            case 0: //motion
                                deselectAll();
                                closePanel();
                                mode = 1;
                                listener.onMotion();
                                break;
                            case 1: //sequence
                                deselectAll();
                                closePanel();
                                mode = 5;
                                subToolMaskLayout.setVisibility(View.VISIBLE);
                                // Sequence reuses the brush bar for motionRadius with max 216 and
                                // progress motionRadius - 24, so 40 for the default 64.
                                brushSeekBar.setMax(maxRadius - minRadius);
                                brushSeekBar.setProgress(motionRadius - minRadius);
                                listener.onSequence();
                                listener.onMotionRadiusChanged(motionRadius, createMotionPreview());
                                break;
                            case 2: // stabilize
                                deselectAll();
                                closePanel();
                                mode = 2;
                                listener.onStabilize();
                                break;
                            case 3: // select
                                deselectAll();
                                closePanel();
                                mode = 4;
                                listener.onSelect();
                                break;
                            case 4: // zoom
                                // Zoom leaves the current handle selection in place, unlike the
                                // other tools.
                                closePanel();
                                mode = 7;
                                listener.onZoom();
                                break;
                        }

                    }
                });


        com.wangjie.rapidfloatingactionbutton.b.a.b rfaContent2 = new com.wangjie.rapidfloatingactionbutton.b.a.b(activity);
        List maskItems = new ArrayList<>();
        //Mask Manually
        maskItems.add(((com.wangjie.rapidfloatingactionbutton.b.a.a) new com.wangjie.rapidfloatingactionbutton.b.a.a()
                .a("Mask")
                .a(R.drawable.tool_mask)
                .a((Integer) Color.parseColor("#f7c63e"))
                .b((Integer) Color.BLACK)
                .c((Integer) Color.parseColor("#f7c63e"))
                .a(cardBackground))
                .a((Object) 0));
        //Delete Mask Manually
        maskItems.add(((com.wangjie.rapidfloatingactionbutton.b.a.a) new com.wangjie.rapidfloatingactionbutton.b.a.a()
                .a("Erase Mask")
                .a(R.drawable.tool_delete_mask)
                .a((Integer) Color.parseColor("#f7c63e"))
                .b((Integer) Color.BLACK)
                .c((Integer) Color.parseColor("#f7c63e"))
                .a(cardBackground))
                .a((Object) 1)
        );

        rfaContent2
                .a(maskItems)
                .a(5)
                .b(R.color.yellow)
                .c(5)
                .setRight(50);

        maskHelper = new c_2(activity, maskLayout, maskButton, rfaContent2)
                .a();

        rfaContent2.setOnRapidFloatingActionContentLabelListListener(
                new com.wangjie.rapidfloatingactionbutton.b.a.b.a() {
                    @Override
                    public void a(int position, com.wangjie.rapidfloatingactionbutton.b.a.a item) {

                    }

                    // Maps position 0 to mask mode 3 and position 1 to erase mode 6, both showing
                    // the brush-size bar; any other position returns before the radius callback at
                    // the end.
                    @Override
                    public void b(int position, com.wangjie.rapidfloatingactionbutton.b.a.a item) {
                        closePanel();
                        setEditButtonsVisible(false);
                        // Unlike the motion menu, this branch leaves the tutorial flags set, so
                        // only showMaskHint stops the hint from repeating.
                        if (PictureEditActivity.tutorialRunning && PictureEditActivity.tutorialReady && showMaskHint) {
                            subToolMaskLayout.setVisibility(View.INVISIBLE);
                            new com.d.a.c(activity)
                                    .a(
                                            com.d.a.b.a(activity.findViewById(R.id.rfab2), "Mask", "To Draw Mask on Portion to Which You Don't Want to give Movement")
                                                    .c(false)
                                                    .h(android.R.color.black)
                                                    .a(R.color.yellow)
                                                    .b(R.color.colorAccent)
                                                    .c(android.R.color.white)
                                                    .a(activity.getResources().getDrawable(R.drawable.tool_mask)),
                                            com.d.a.b.a(activity.findViewById(R.id.rfab2), "Erase Mask", "Erase mask")
                                                    .c(false)
                                                    .h(android.R.color.black)
                                                    .a(R.color.yellow)
                                                    .b(R.color.colorAccent)
                                                    .c(android.R.color.white)
                                                    .a(activity.getResources().getDrawable(R.drawable.tool_delete_mask))
                                    ).a(new com.d.a.c.a() {
                                @Override
                                public void a() {
                                    showMaskHint = false;
                                }

                                @Override
                                public void a(com.d.a.b lastTarget) {

                                }

                                @Override
                                public void a(com.d.a.b lastTarget, boolean targetClicked) {

                                }
                            }).a();
                        }
                        maskHelper.c();
                        switch (position) {
                            case 0:
                                deselectAll();
                                closePanel();
                                mode = 3;
                                subToolMaskLayout.setVisibility(View.VISIBLE);
                                // Max 97 plus an offset of 3 keeps maskRadius within 3..100; the
                                // initial 20 puts the thumb at 17.
                                brushSeekBar.setMax(97);
                                brushSeekBar.setProgress(maskRadius - 3);
                                listener.onMask();
                                break;
                            case 1:
                                deselectAll();
                                closePanel();
                                maskMode = true;
                                mode = 6;
                                subToolMaskLayout.setVisibility(View.VISIBLE);
                                brushSeekBar.setMax(97);
                                brushSeekBar.setProgress(maskRadius - 3);
                                listener.onEraseMask();
                                break;
                            default:
                                return;
                        }
                        // Reached only for positions 0 and 1, since the default case returns;
                        // sends the radius with a fresh preview in the new mode's colour.
                        listener.onMaskRadiusChanged(getBrushRadius(), createMaskPreview());
                    }
                });


        //edit change sizeof brush
        brushSeekBar = activity.findViewById(R.id.seeksizeofBrush);
        brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change a radius, so the menus' own setProgress calls don't feed
                // back; modes other than 3, 5 and 6 ignore the bar.
                if (fromUser) {
                    switch (mode) {
                        case 3:
                            maskRadius = progress + 3;
                            listener.onMaskRadiusChanged(maskRadius, createMaskPreview());
                            break;
                        case 5:
                            // Progress 40 gives 64 here, the default motion radius.
                            motionRadius = progress + minRadius;
                            listener.onMotionRadiusChanged(motionRadius, createMotionPreview());
                            break;
                        case 6:
                            maskRadius = progress + 3;
                            listener.onMaskRadiusChanged(maskRadius, createMaskPreview());
                            break;
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs on release in every mode and reports motionRadius with a null preview, so
                // onMotionRadiusChanged must accept a null bitmap.
                listener.onMotionRadiusChanged(motionRadius, null);
            }
        });


        tempoSeekBar = activity.findViewById(R.id.seekTempoVelocidade);//motion
        // With max 8000, progress maps one to one onto milliseconds subtracted from 10000.
        tempoSeekBar.setMax(8000);
        tempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Recomputed on every change, programmatic ones included: progress 0 gives 10000
                // ms, 8000 gives 2000 ms and 3500 gives 6500 ms.
                duration = 10000 - Math.round((((float) progress / seekBar.getMax()) * 8000f));
                if (fromUser) {
                    // At most one decimal, in the default locale's format, so 6500 ms shows as
                    // 6.5s and 6000 ms as 6s.
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(1);
                    // A new bitmap the size of the preview view is drawn on each user change and
                    // replaces the previous image.
                    Bitmap overlay = Bitmap.createBitmap(previewImage.getWidth(), previewImage.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(overlay);

                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(40);
                    paint.setFakeBoldText(true);
                    // Vertically centre the text on its baseline
                    float textY = (canvas.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f);
                    int px = Math.round(canvas.getWidth() / 2f);
                    int py = Math.round(textY);
                    canvas.drawText(nf.format((float) duration / 1000) + "s", px, py, paint);
                    previewImage.setImageBitmap(overlay);
                    listener.onDurationChanged(duration);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The label view is visible only while the thumb is held; release hides it and
                // reports the final duration once through onDurationChangeEnd.
                previewImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                previewImage.setVisibility(View.INVISIBLE);
                listener.onDurationChangeEnd(duration);
            }
        });


        subToolMaskLayout = activity.findViewById(R.id.subToolTamMascara);
        subToolMaskLayout.setVisibility(View.INVISIBLE);

        subToolVelocityLayout = activity.findViewById(R.id.subToolVelocityPreview);
        subToolVelocityLayout.setVisibility(View.INVISIBLE);

        // The drawer is new, so clear leaves no mask; setAlpha then applies maskAlpha to the paint
        // that displays the mask.
        maskDrawer.clear();
        maskDrawer.setAlpha(maskAlpha);
        panelOpen = false;
    }

    /**
     * Any click hides both sub-tools and the delete button. A delete tap also closes the panel and
     * calls onDelete; any other view resets mode to 0, where the brush bar ignores input.
     */
    @Override
    public void onClick(View v) {
        subToolMaskLayout.setVisibility(View.INVISIBLE);
        subToolVelocityLayout.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        maskMode = false;

        switch (v.getId()) {
            case (R.id.btnDelete):
                closePanel();
                listener.onDelete();
                break;
            default:
                mode = 0;
                break;
        }
    }

    /**
     * Callbacks for every tool change, sent by the menus, the seek bars and onClick; only
     * onPanelOpen and onPanelClose are guarded against a missing listener.
     */
    public interface EditListener {
        void onDelete();

        void onMotion();

        void onMask();

        /**
         * preview is null when this is sent on release of the brush bar.
         */
        void onMotionRadiusChanged(int motionRadius, Bitmap preview);

        void onMaskRadiusChanged(int maskRadius, Bitmap preview);

        void onSequence();

        void onStabilize();

        void onZoom();

        void onEraseMask();

        void onSelect();

        /**
         * Sent in milliseconds, only for user drags of the tempo bar; onDurationChangeEnd follows
         * once on release.
         */
        void onDurationChanged(int duration);

        void onDurationChangeEnd(int duration);

        void onPanelOpen();

        void onPanelClose();
    }

    /**
     * Keeps the mask as a bitmap the size of the image, created lazily by erase. Strokes are drawn
     * with eraserPaint at full strength, and brushPaint only composites the finished mask onto
     * other bitmaps at its reduced alpha.
     */
    private class MaskDrawer {
        private Canvas maskCanvas;
        private Bitmap maskBitmap;
        /**
         * Blur as a fraction of the zoom-scaled brush radius, e.g. 20 × 0.1 = 2 px at zoom 1; the
         * constructor uses it directly, as a 0.1 px blur.
         */
        private float blurRadius = 0.1f;

        private Paint eraserPaint;
        private Paint brushPaint;
        private BlurMaskFilter blurFilter;

        protected MaskDrawer() {
            this.eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            brushPaint.setAntiAlias(true);
            brushPaint.setFilterBitmap(true);
            brushPaint.setStyle(Paint.Style.FILL);
            brushPaint.setAlpha(150);
            brushPaint.setColor(Color.RED);
            // SRC_OVER is ordinary blending, so the mask lays over the target like a normal draw.
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            brushPaint.setMaskFilter(blurFilter);

            this.eraserPaint.setStyle(Paint.Style.FILL);
            this.eraserPaint.setFilterBitmap(true);
            // Opaque red, so strokes fully cover mask pixels; how strongly the mask shows is left
            // to brushPaint's alpha.
            this.eraserPaint.setColor(Color.RED);
            this.eraserPaint.setMaskFilter(blurFilter);
        }

        public int getColor() {
            return brushPaint.getColor();
        }

        /**
         * The result is built before the mask changes because it is measured against the old mask:
         * a circle drawn entirely over already-masked pixels returns an empty bitmap.
         */
        public Bitmap erase(float x, float y, float zoomFactor) {

            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(HandleManager.getImageWidth(), HandleManager.getImageHeight(), Bitmap.Config.ARGB_8888);
                maskCanvas = new Canvas(maskBitmap);
            }
            // Blur follows the brush size: radius 20 at zoom 2 draws a 10 px circle blurred by 1
            // px.
            eraserPaint.setMaskFilter(createBlurFilter(zoomFactor));

            Bitmap next = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas nextMask = new Canvas(next);
            // eraserPaint is shared with crop, which leaves CLEAR on it.
            eraserPaint.setXfermode(null);
            nextMask.drawCircle(x, y, getBrushRadius() * (1f / zoomFactor), eraserPaint);
            // DST_OUT keeps the circle only where the mask drawn over it is transparent.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            // Keep only the part of the brush circle not yet masked, then add the circle to the mask
            nextMask.drawBitmap(maskBitmap, 0, 0, eraserPaint);
            eraserPaint.setXfermode(null);
            // With no transfer mode, the circle is painted into the mask in opaque red.
            maskCanvas.drawCircle(x, y, getBrushRadius() * (1f / zoomFactor), eraserPaint);

            return next;
        }

        /**
         * The blur radius is the zoom-scaled brush radius times blurRadius: radius 40 gives 4 px
         * at zoom 1 and 1 px at zoom 4.
         */
        public BlurMaskFilter createBlurFilter(float zoomFactor) {
            return new BlurMaskFilter(getBrushRadius() * (1f / zoomFactor) * blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        public void setAlpha(int maskAlpha) {
            brushPaint.setAlpha(maskAlpha);
        }

        /**
         * The copy is mutable ARGB_8888, since a Canvas can draw only into a mutable bitmap, and
         * later strokes leave the caller's bitmap unchanged.
         */
        public void setBitmap(Bitmap mask) {
            maskBitmap = mask.copy(Bitmap.Config.ARGB_8888, true);
            maskCanvas = new Canvas(maskBitmap);
        }

        public int getAlpha() {
            return brushPaint.getAlpha();
        }

        /**
         * Without a mask it returns null and changes nothing. Otherwise it returns the part of the
         * mask inside the circle, taken before that part is cleared, so cropping where nothing is
         * masked returns an empty bitmap.
         */
        public Bitmap crop(float x, float y, float zoomFactor) {

            if (maskBitmap == null) {
                return null;
            }
            eraserPaint.setMaskFilter(createBlurFilter(zoomFactor));

            Bitmap next = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas nextMask = new Canvas(next);
            // The previous crop left CLEAR set on eraserPaint, so the plain circle needs the mode
            // reset first.
            eraserPaint.setXfermode(null);
            nextMask.drawCircle(x, y, getBrushRadius() * (1f / zoomFactor), eraserPaint);
            // DST_IN keeps the circle only where the mask drawn over it has coverage.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            // Keep only the mask under the brush, then clear that part from the mask
            nextMask.drawBitmap(maskBitmap, 0, 0, eraserPaint);
            // CLEAR makes the circle's pixels in the mask transparent, which removes them from the
            // mask.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            maskCanvas.drawCircle(x, y, getBrushRadius() * (1f / zoomFactor), eraserPaint);

            return next;
        }

        /**
         * Draws at the origin through brushPaint, so the mask shows at its alpha; without a mask
         * it draws nothing.
         */
        public void drawMaskOnto(Bitmap b) {
            if (maskBitmap != null) {
                Canvas c = new Canvas(b);
                c.drawBitmap(maskBitmap, 0, 0, brushPaint);
            }
        }

        /**
         * After this, crop returns null, drawMaskOnto draws nothing and getMaskBitmap returns null
         * until erase builds a new blank mask.
         */
        public void clear() {
            if (maskBitmap != null) {
                maskBitmap = null;
            }
        }
    }
}
