package com.evnoto.motionpicture.model;

/**
 * Sizes of what the editor draws over the picture.
 */
public class Sizes {
    /**
     * Dash length of the selection rectangle, in screen pixels.
     */
    public static final float dashLength = 10f;
}
