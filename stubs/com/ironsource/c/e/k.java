// Stand-in for the ironSource rewarded-video SDK: no network; no video is ever available and no reward is granted.
package com.ironsource.c.e;

/** A rewarded-video placement. */
public class k {

    private final String name;
    private final int rewardAmount;

    public k(String name, int rewardAmount) {
        this.name = name;
        this.rewardAmount = rewardAmount;
    }

    /** The placement name. */
    public String c() {
        return name;
    }

    /** The reward amount. */
    public int d() {
        return rewardAmount;
    }
}
