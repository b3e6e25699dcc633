/*
 * Holds the parameters common to metric parameter objects: a session length and the connected
 * audio interface. The interface is a Supplier, so it is worked out when read (Dynamic calls get
 * while building the event), not at construction, and overrideConnectedInterface wins when set.
 */
package com.calravel.pra.metrics.google;

import com.annimon.stream.function.Supplier;
import com.calravel.pra.metrics.ConnectedInterface;
import com.calravel.pra.player.BluetoothHelper;
import com.calravel.pra.player.cast.CastHelper;

class CommonParams {
    /** how long user spent in the app within one session */
    @Param("extend_session")
    public Integer extendSession;

    /** Connected interface: chromecast/bluetooth/device speaker */
    @Param("connected_interface")
    public final Supplier<ConnectedInterface> connectedInterface = () -> getConnectedInterface();

    /**
     * Checked in order: override, cast, Bluetooth audio, else Device; with both Chromecast and
     * Bluetooth connected, Chromecast is reported.
     */
    private ConnectedInterface getConnectedInterface() {
        ConnectedInterface override = overrideConnectedInterface;
        if ( override != null) {
            return override;
        }
        if (CastHelper.isCastConnected()) {
            return ConnectedInterface.Chromecast;
        } else if (BluetoothHelper.isPairedAudioDevice()) {
            return ConnectedInterface.Bluetooth;
        } else {
            return ConnectedInterface.Device;
        }
    }

    public ConnectedInterface overrideConnectedInterface = null;
}
