// Stand-in for the ironSource rewarded-video SDK: no network; no video is ever available and no reward is granted.
package com.ironsource.c.c;

import android.app.Activity;

/** Integration check. */
public final class a {

    private a() {
    }

    public static void a(Activity activity) {
    }
}
