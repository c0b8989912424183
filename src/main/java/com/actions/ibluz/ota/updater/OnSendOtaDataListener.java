package com.actions.ibluz.ota.updater;

/**
 * A single method, so a lambda or method reference can serve.
 */
public interface OnSendOtaDataListener {

    /**
     * Hands one frame to the transport, such as BluzManager.sendCustomData.
     */
    void onSend(byte[] data);
}
