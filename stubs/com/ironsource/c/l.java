// Stand-in for the ironSource rewarded-video SDK: no network; no video is ever available and no reward is granted.
package com.ironsource.c;

import android.app.Activity;

import com.ironsource.c.d.b;
import com.ironsource.c.e.k;
import com.ironsource.c.f.r;

public final class l {

    public enum a { OFFERWALL, INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static r listener;

    private l() {
    }

    /** init */
    public static void a(Activity activity, String appKey, a... units) {
    }

    /** resume */
    public static void a(Activity activity) {
    }

    /** pause */
    public static void b(Activity activity) {
    }

    /** The placement of that name. */
    public static k a(String placementName) {
        return new k(placementName, 0);
    }

    /** Sets the rewarded-video listener. */
    public static void a(r rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    /** Whether a rewarded video is available: never. */
    public static boolean a() {
        return false;
    }

    /** Shows the rewarded video: none is available, so the listener gets the failure and no reward. */
    public static void b(String placementName) {
        if (listener != null) {
            listener.d(new b(509, "Show Fail - No ads to show"));
        }
    }
}
