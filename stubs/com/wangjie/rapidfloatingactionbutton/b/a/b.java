// Stand-in for RapidFloatingActionButton's content list: one row (label, round icon) per item.
package com.wangjie.rapidfloatingactionbutton.b.a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class b extends LinearLayout {

    // Tapping a label calls a(position, item); tapping an icon calls b(position, item).
    public interface a {
        void a(int position, com.wangjie.rapidfloatingactionbutton.b.a.a item);

        void b(int position, com.wangjie.rapidfloatingactionbutton.b.a.a item);
    }

    private final List<com.wangjie.rapidfloatingactionbutton.b.a.a> items = new ArrayList<>();
    private a listener;
    private int shadowRadius;
    private int shadowColorRes;
    private int spacing;

    public b(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }

    public b a(List list) {
        items.clear();
        for (Object item : list) {
            items.add((com.wangjie.rapidfloatingactionbutton.b.a.a) item);
        }
        build();
        return this;
    }

    // Icon shadow radius (elevation), in dp.
    public b a(int shadowRadius) {
        this.shadowRadius = shadowRadius;
        build();
        return this;
    }

    // Colour resource of the ring round each icon.
    public b b(int shadowColorRes) {
        this.shadowColorRes = shadowColorRes;
        build();
        return this;
    }

    // Space between rows, in dp.
    public b c(int spacing) {
        this.spacing = spacing;
        build();
        return this;
    }

    public void setOnRapidFloatingActionContentLabelListListener(a listener) {
        this.listener = listener;
    }

    private void build() {
        removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        int ring = shadowColorRes != 0 ? getResources().getColor(shadowColorRes) : 0;
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final com.wangjie.rapidfloatingactionbutton.b.a.a item = items.get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, (int) (spacing * dp), 0, (int) (spacing * dp));

            TextView label = new TextView(getContext());
            label.setText(item.label);
            label.setTextSize(item.labelSize != null ? item.labelSize : 14);
            label.setTextColor(item.labelColor != null ? item.labelColor : 0xFF000000);
            if (item.labelBackground != null) {
                Drawable.ConstantState state = item.labelBackground.getConstantState();
                label.setBackground(state != null ? state.newDrawable(getResources()) : item.labelBackground);
            }
            label.setPadding((int) (8 * dp), (int) (4 * dp), (int) (8 * dp), (int) (4 * dp));
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.a(position, item);
                    }
                }
            });
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin = (int) (8 * dp);
            row.addView(label, lp);

            ImageView icon = new ImageView(getContext());
            if (item.iconRes != 0) {
                icon.setImageResource(item.iconRes);
            }
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_pressed}, circle(item.iconPressedColor, ring, dp));
            bg.addState(new int[0], circle(item.iconNormalColor, ring, dp));
            icon.setBackground(bg);
            // In this stub the icon's shadow comes from view elevation, whereas the library paints
            // icon shadows itself.
            icon.setElevation(shadowRadius * dp);
            icon.setPadding((int) (8 * dp), (int) (8 * dp), (int) (8 * dp), (int) (8 * dp));
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.b(position, item);
                    }
                }
            });
            row.addView(icon, new LayoutParams((int) (44 * dp), (int) (44 * dp)));
            addView(row);
        }
    }

    private static GradientDrawable circle(Integer color, int ring, float dp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color != null ? color : 0xFFFFFFFF);
        if (ring != 0) {
            d.setStroke((int) (2 * dp), ring);
        }
        return d;
    }
}
