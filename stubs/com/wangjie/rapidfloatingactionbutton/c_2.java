// Stand-in for RapidFloatingActionButton's helper: the button toggles the content list in the layout, above the button.
package com.wangjie.rapidfloatingactionbutton;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wangjie.rapidfloatingactionbutton.b.a.b;

public class c_2 {
    private final RapidFloatingActionLayout layout;
    private final RapidFloatingActionButton button;
    private final b content;
    private boolean open;

    public c_2(Activity activity, RapidFloatingActionLayout layout, RapidFloatingActionButton button, b content) {
        this.layout = layout;
        this.button = button;
        this.content = content;
    }

    public c_2 a() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c();
            }
        });
        return this;
    }

    /**
     * Adds or removes the list at once, with no animation, unlike the library's helper, which
     * animates the content open and shut.
     */
    public void c() {
        if (open) {
            layout.removeView(content);
            open = false;
            return;
        }
        int[] l = new int[2];
        int[] bt = new int[2];
        layout.getLocationInWindow(l);
        button.getLocationInWindow(bt);
        int x = bt[0] - l[0];
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = Math.max(0, layout.getHeight() - (bt[1] - l[1]));
        if (x + button.getWidth() / 2 < layout.getWidth() / 2) {
            p.gravity = Gravity.BOTTOM | Gravity.LEFT;
            p.leftMargin = Math.max(0, x);
        } else {
            p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            p.rightMargin = Math.max(0, layout.getWidth() - x - button.getWidth());
        }
        layout.addView(content, p);
        open = true;
    }
}
