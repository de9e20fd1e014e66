/*
 * Carries one drawing option for SpriteRenderer.draw, whether blending is on, and DEFAULT turns it
 * on. Instances are immutable, so the single DEFAULT can be shared by every caller.
 */
package com.solvevia.mysohalivestreamsdk.encoder.gles;

/**
 * How SpriteRenderer draws a sprite over what is already on the surface.
 */
public class SpriteFlags {

    /** Alpha-blended over the frame. */
    public static final SpriteFlags DEFAULT = new SpriteFlags(true);

    /**
     * Blends the sprite's premultiplied colours over the frame by their alpha; off, the sprite's
     * pixels replace the frame's.
     */
    public final boolean blend;

    public SpriteFlags(boolean blend) {
        this.blend = blend;
    }
}
