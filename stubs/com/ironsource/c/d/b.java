// Stand-in for the ironSource rewarded-video SDK: no network; no video is ever available and no reward is granted.
package com.ironsource.c.d;

/** An error: code and message. */
public class b {

    private final int code;
    private final String message;

    public b(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
