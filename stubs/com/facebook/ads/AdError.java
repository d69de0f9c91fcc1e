// Stand-in for the Facebook Audience Network SDK: no network; every load fails with no fill.
package com.facebook.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
