package com.calravel.pra.player;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

/**
 * Bluetooth audio state.
 */
public final class BluetoothHelper {

    private BluetoothHelper() {
    }

    /**
     * True when a Bluetooth headset or A2DP audio device is connected. Without Bluetooth (or the
     * permission to ask) the answer is false.
     */
    public static boolean isPairedAudioDevice() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        try {
            return adapter.isEnabled()
                    && (adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                    || adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
        } catch (SecurityException e) {
            return false;
        }
    }
}
