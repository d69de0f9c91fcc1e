/*
 * Robolectric tests for the launcher screen Home, the rating dialog it shows on Back, and the
 * intro slides. Home is built from the launcher intent resolved from the manifest, after storage
 * write permission has been granted. Each click is checked by the next activity it starts, and
 * each dialog button press is followed by idling the main looper so its posted actions run. The
 * Back test depends on state that carries over between presses: a "rate" flag in the default
 * preferences and a "firsttime" flag in the preference_file_key file.
 */
package com.evnoto.motionpicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-3: Home, its rating dialog on Back, and the intro. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Home's controller, built from the launcher intent as StartHome does. */
    private ActivityController<Home> build() {
        // The permission is granted before the activity is built, so any permission check made
        // while Home is created passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The intent's component is set to the first activity the manifest marks as the launcher
        // entry; get(0) throws if there is none, yet Home is the class that gets built.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return Robolectric.buildActivity(Home.class, launcher);
    }

    private Home launch() {
        return build().setup().get();
    }

    private static void clickDialog(int which) {
        // The dialog is the latest one shown, and the looper is idled after the click so the
        // dialog's listener and anything it posts have run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent click(Home home, int id) {
        home.findViewById(id).performClick();
        // Returns null when the click started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    private static void assertHomeIntent(Intent intent) {
        // ACTION_MAIN with CATEGORY_HOME is the intent that sends the user to the device's home
        // screen.
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void homeShowsVideoAndShakeAndOpensEachScreen() {
        // Only create() runs here, so the shake animation can be read before the later lifecycle
        // steps run.
        ActivityController<Home> controller = build().create();
        // Robolectric's frame clock plays the whole shake during setup(), so it is taken here.
        Animation shake = controller.get().findViewById(R.id.tutorial).getAnimation();
        Home home = controller.start().postCreate(null).resume().visible().get();
        VideoView video = home.findViewById(R.id.videoView);
        assertEquals("android.resource://" + app.getPackageName() + "/2131558405", shadowOf(video).getVideoURIString());
        // The shake must be a RotateAnimation of 1200 ms repeated 50 times, already started during
        // creation.
        assertTrue(shake instanceof RotateAnimation);
        assertTrue(shake.hasStarted());
        assertEquals(1200, shake.getDuration());
        assertEquals(50, shake.getRepeatCount());

        // The three buttons open the project list, the gallery and the intro, and each check uses
        // the next started intent.
        assertEquals(ProjectListActivity.class.getName(), click(home, R.id.start).getComponent().getClassName());
        assertEquals(GalleryActivity.class.getName(), click(home, R.id.my_lib).getComponent().getClassName());
        assertEquals(appIntro.class.getName(), click(home, R.id.tutorial).getComponent().getClassName());
    }

    @Test
    public void backAsksForRatingUntilRatedThenLeaves() {
        Home home = launch();
        home.onBackPressed();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(later.isShowing());
        // The first Back shows a "later" dialog; its negative button sends the user to the home
        // screen but keeps Home alive.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertHomeIntent(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // The second Back must show a different dialog; its positive button saves "rate" as true
        // and opens the store page for this package.
        assertNotSame(later, rate);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rate", false));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());

        home.onBackPressed();
        // Once "rate" is set, Back shows no new dialog: it clears "firsttime", goes to the home
        // screen and finishes Home.
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(app.getSharedPreferences(app.getString(R.string.preference_file_key), 0).getBoolean("firsttime", true));
        assertHomeIntent(shadowOf(home).getNextStartedActivity());
        assertTrue(home.isFinishing());
    }

    @Test
    public void introHasEightSlidesAndSkipDoneBackOpenHome() {
        Intent toIntro = click(launch(), R.id.tutorial);
        // The 0 entry stands for pressing Back, because no view has the id 0; each pass checks one
        // of the three ways out of the intro.
        int[] buttons = {com.github.paolorotolo.appintro.R.id.skip, com.github.paolorotolo.appintro.R.id.done, 0};
        for (int button : buttons) {
            // A fresh intro is built on each pass, because the previous pass finished its
            // activity.
            appIntro intro = Robolectric.buildActivity(appIntro.class, toIntro).setup().get();
            assertEquals(8, intro.getPager().getAdapter().getCount());
            if (button == com.github.paolorotolo.appintro.R.id.done) {
                // The done button is checked only on the last slide, index 7 of 8; idling lets the
                // pager's callbacks update the buttons before their visibility is asserted.
                intro.getPager().setCurrentItem(7);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (button == 0) {
                intro.onBackPressed();
            } else {
                View view = intro.findViewById(button);
                assertEquals(View.VISIBLE, view.getVisibility());
                view.performClick();
            }
            assertEquals(Home.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
            // Exactly one activity may be started, so a second start of Home would fail here.
            assertNull(shadowOf(intro).getNextStartedActivity());
            assertTrue(intro.isFinishing());
        }
    }
}
