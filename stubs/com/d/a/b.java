// Stand-in for the tap-target tour's target: a view with a title and a description; most styling is ignored.
package com.d.a;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class b {
    final View view;
    final String title;
    final String description;
    int backdropColorRes;
    float backdropAlpha = 0.9f;
    int titleColorRes;
    int descriptionColorRes;
    Typeface typeface;
    Drawable icon;

    private b(View view, String title, String description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static b a(Toolbar toolbar, int menuItemId, String title, String description) {
        View item = toolbar.findViewById(menuItemId);
        return new b(item != null ? item : toolbar, title, description);
    }

    public static b a(View view, String title, String description) {
        return new b(view, title, description);
    }

    // Backdrop colour resource.
    public b a(int colorRes) {
        backdropColorRes = colorRes;
        return this;
    }

    public b a(float alpha) {
        backdropAlpha = alpha;
        return this;
    }

    // Title colour resource.
    public b b(int colorRes) {
        titleColorRes = colorRes;
        return this;
    }

    // Description colour resource.
    public b c(int colorRes) {
        descriptionColorRes = colorRes;
        return this;
    }

    public b a(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public b a(Drawable icon) {
        this.icon = icon;
        return this;
    }

    /**
     * d to i and the four boolean setters drop their argument and only return this, so those
     * options never reach the overlay, whereas the library's builder keeps them.
     */
    public b d(int ignored) {
        return this;
    }

    public b e(int ignored) {
        return this;
    }

    public b f(int ignored) {
        return this;
    }

    public b g(int ignored) {
        return this;
    }

    public b h(int ignored) {
        return this;
    }

    public b i(int ignored) {
        return this;
    }

    public b a(boolean ignored) {
        return this;
    }

    public b b(boolean ignored) {
        return this;
    }

    public b c(boolean ignored) {
        return this;
    }

    public b d(boolean ignored) {
        return this;
    }
}
