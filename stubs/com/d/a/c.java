// Stand-in for the tap-target tour's sequence: shows each target in turn as a full-screen overlay.
package com.d.a;

import android.app.Activity;

public class c {

    public interface a {
        void a();

        void a(b target);

        void a(b target, boolean targetClicked);
    }

    private final Activity activity;
    private b[] targets = new b[0];
    private a listener;
    private int next;

    public c(Activity activity) {
        this.activity = activity;
    }

    public c a(b... targets) {
        this.targets = targets;
        return this;
    }

    public c a(a listener) {
        this.listener = listener;
        return this;
    }

    public void a() {
        next = 0;
        showNext();
    }

    // A tap on a target's overlay calls a(target, true), then a(target); after the last one, a().
    private void showNext() {
        if (next >= targets.length) {
            if (listener != null) {
                listener.a();
            }
            return;
        }
        final b target = targets[next++];
        d.a(activity, target, new d.a() {
            @Override
            public void a(d view) {
                super.a(view);
                if (listener != null) {
                    listener.a(target, true);
                    listener.a(target);
                }
                showNext();
            }
        });
    }
}
