// Stand-in for the Facebook Audience Network SDK: no network; every load fails with no fill.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public final class NativeBannerAdView {

    public enum Type { HEIGHT_100, HEIGHT_120 }

    private NativeBannerAdView() {
    }

    public static View render(Context context, NativeBannerAd ad, Type type) {
        return new View(context);
    }
}
