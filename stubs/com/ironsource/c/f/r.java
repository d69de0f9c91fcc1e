// Stand-in for the ironSource rewarded-video SDK: no network; no video is ever available and no reward is granted.
package com.ironsource.c.f;

import com.ironsource.c.d.b;
import com.ironsource.c.e.k;

/** Rewarded-video listener. */
public interface r {

    /** Rewarded. */
    void a(k placement);

    /** Clicked. */
    void b(k placement);

    /** Availability changed. */
    void b(boolean available);

    /** Opened. */
    void c();

    /** Closed. */
    void d();

    /** Show failed. */
    void d(b error);

    /** Started. */
    void e();

    /** Ended. */
    void f();
}
