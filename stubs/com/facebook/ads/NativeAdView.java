// Stand-in for the Facebook Audience Network SDK: no network; every load fails with no fill.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public final class NativeAdView {

    public enum Type { HEIGHT_300 }

    private NativeAdView() {
    }

    public static View render(Context context, NativeAd ad, Type type) {
        return new View(context);
    }
}
