/*
 * Finds the app's launcher activity through the package manager, checks that it is Home, starts it
 * with a launcher's flags under Robolectric, and prints the visible views that have an app id or
 * text, indented by nesting, followed by the background video's URI.
 */
package com.evnoto.motionpicture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The README's start command: opens the launcher activity as the launcher does and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void startsHomeFromTheLauncher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // found.get(0) throws when no activity takes the launcher intent; the first match must be
        // Home.
        assertEquals(Home.class.getName(), found.get(0).activityInfo.name);
        // Makes the intent explicit with the resolved class and adds the flags a launcher uses.
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Home home = Robolectric.buildActivity(Home.class, launcher).setup().get();
        System.out.println("Screen: " + home.getClass().getSimpleName() + " \"" + home.getTitle() + "\"");
        print(home.getWindow().getDecorView(), "  ");
        VideoView video = home.findViewById(R.id.videoView);
        System.out.println("Background video: " + shadowOf(video).getVideoURIString());
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids above 0x7f000000 are taken as the app's own resource ids and named; framework
        // and generated ids print without a name.
        String name = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!name.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a view that printed nothing keep its indent, so unnamed wrapper
                // layouts do not deepen the printout.
                print(((ViewGroup) view).getChildAt(i), name.isEmpty() && text.isEmpty() ? indent : indent + "  ");
            }
        }
    }
}
