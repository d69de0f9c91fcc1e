// Stand-in for RapidFloatingActionButton's menu item: label, icon and colours for one row of the list.
package com.wangjie.rapidfloatingactionbutton.b.a;

import android.graphics.drawable.Drawable;

public class a {
    String label;
    int iconRes;
    Integer iconNormalColor;
    Integer iconPressedColor;
    Integer labelColor;
    Integer labelSize;
    Object wrapper;
    Drawable labelBackground;

    public a a(String label) {
        this.label = label;
        return this;
    }

    public a a(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public a a(Integer iconNormalColor) {
        this.iconNormalColor = iconNormalColor;
        return this;
    }

    public a b(Integer iconPressedColor) {
        this.iconPressedColor = iconPressedColor;
        return this;
    }

    public a c(Integer labelColor) {
        this.labelColor = labelColor;
        return this;
    }

    public a d(Integer labelSizeSp) {
        this.labelSize = labelSizeSp;
        return this;
    }

    public a a(Object wrapper) {
        this.wrapper = wrapper;
        return this;
    }

    public a a(Drawable labelBackground) {
        this.labelBackground = labelBackground;
        return this;
    }
}
