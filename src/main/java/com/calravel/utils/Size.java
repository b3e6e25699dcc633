/*
 * Immutable pixel dimensions with value equality, so a Size can serve as a map key; toString
 * gives, for example, "640x480".
 */
package com.calravel.utils;

/**
 * Width and height in pixels.
 */
public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        // For example, 2x3 hashes to 31*2+3 = 65, and equal sizes always hash alike.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
