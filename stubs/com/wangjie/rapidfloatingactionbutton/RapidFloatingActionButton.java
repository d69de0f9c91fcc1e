// Stand-in for RapidFloatingActionButton's button: a round Button showing "+" (or its own text).
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class RapidFloatingActionButton extends Button {

    public RapidFloatingActionButton(Context context) {
        this(context, null);
    }

    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFF7C63E);
        setBackground(circle);
        setPadding(0, 0, 0, 0);
        setMinWidth(0);
        setMinHeight(0);
        setTextColor(0xFF000000);
        // The library's button draws an icon drawable, while this stub shows text, "+" by default.
        if (getText().length() == 0) {
            setText("+");
            setTextSize(28);
        }
    }
}
