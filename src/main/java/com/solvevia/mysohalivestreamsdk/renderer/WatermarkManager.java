/*
 * Plain holder of three values, each set and read on its own through a setter and getter pair,
 * with no checks, and with Java's null and zero until first set.
 */
package com.solvevia.mysohalivestreamsdk.renderer;

import android.graphics.Bitmap;

/**
 * The watermark's bitmap and the position of its centre in surface pixels (y down from the top),
 * written by the GL thread and read by the touch handling.
 */
public class WatermarkManager {

    /**
     * Volatile so a write on one thread is seen by reads on another.
     */
    private volatile Bitmap image;
    private volatile float x;
    private volatile float y;

    public void setBitmap(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }
}
