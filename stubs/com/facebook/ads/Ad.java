// Stand-in for the Facebook Audience Network SDK: no network; every load fails with no fill.
package com.facebook.ads;

public interface Ad {
}
