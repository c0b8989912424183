package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

/**
 * A connected speaker; the app hands it to BluzManager.
 */
public interface IBluzDevice {

    /**
     * The connection's byte streams, both directions in one object.
     */
    IBluzIO getIO();

    /**
     * @param device the device to drop, or null for the connected one
     */
    void disconnect(BluetoothDevice device);
}
