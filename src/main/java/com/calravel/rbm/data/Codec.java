/*
 * Codec kinds, including flash and authenticated variants of MP3 and AAC.
 */
package com.calravel.rbm.data;

public enum Codec {
    MP3,
    AAC,
    REAL,
    WMA,
    FLASH_MP3,
    AUTHENTICATED_MP3,
    AUTHENTICATED_AAC
}
