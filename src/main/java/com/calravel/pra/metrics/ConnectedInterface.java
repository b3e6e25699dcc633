package com.calravel.pra.metrics;

/**
 * Where the audio is heard; sent to analytics by name.
 */
public enum ConnectedInterface {
    Chromecast,
    Bluetooth,
    Device
}
