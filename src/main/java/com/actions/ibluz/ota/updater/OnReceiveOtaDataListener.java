/*
 * Callback handed OTA data as one byte array per call.
 */
package com.actions.ibluz.ota.updater;

public interface OnReceiveOtaDataListener {

    void onReceive(byte[] data);
}
