package com.calravel;

/**
 * Data binding resource ids.
 */
public class BR {
    /**
     * Id 0 stands for all bindable properties.
     */
    public static final int _all = 0;
}
