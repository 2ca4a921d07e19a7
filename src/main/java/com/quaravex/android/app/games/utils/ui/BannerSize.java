/*
 * Immutable pair of pixel dimensions, fixed in the constructor and only read afterwards.
 */
package com.quaravex.android.app.games.utils.ui;

/**
 * Pixel size of a loaded banner bitmap.
 */
public class BannerSize {

    private final int width;
    private final int height;

    public BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
