// Stand-in for the tap-target tour's single target: a full-screen overlay with the title and description; a tap dismisses it.
package com.d.a;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class d extends LinearLayout {

    public static class a {
        // Called when the overlay is tapped; the default removes it.
        public void a(d view) {
            view.dismiss();
        }
    }

    /**
     * Unlike the library overlay, this one never uses target.view: nothing is drawn around the
     * target or points at it; the icon, title and description sit centred on a full-screen tinted
     * backdrop.
     */
    private d(Activity activity, b target, final a listener) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        int backdrop = target.backdropColorRes != 0 ? getResources().getColor(target.backdropColorRes) : Color.BLACK;
        setBackgroundColor((backdrop & 0xFFFFFF) | ((int) (target.backdropAlpha * 255) << 24));
        if (target.icon != null) {
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(target.icon);
            addView(icon);
        }
        addView(text(target.title, 24, target.titleColorRes, target));
        addView(text(target.description, 16, target.descriptionColorRes, target));
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.a(d.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    public static d a(Activity activity, b target, a listener) {
        d view = new d(activity, target, listener);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private TextView text(String s, int sp, int colorRes, b target) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(colorRes != 0 ? getResources().getColor(colorRes) : Color.WHITE);
        if (target.typeface != null) {
            t.setTypeface(target.typeface);
        }
        return t;
    }
}
