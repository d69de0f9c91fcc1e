// Stand-in for the Facebook Audience Network SDK: no network; every load fails with no fill.
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {

    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /** Never loads: reports the failure at once, so onAdLoaded is never called. */
    public void loadAd() {
        if (listener != null) {
            listener.onError(this, new AdError("No fill: no network"));
        }
    }

    /** Drops the listener, so the ad no longer holds the screen that made it. */
    public void destroy() {
        listener = null;
    }
}
