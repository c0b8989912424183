/*
 * Callback handed a firmware version string and a module number string.
 */
package com.actions.ibluz.ota.updater;

public interface OnCheckFirmwareListener {

    void onCheckFWVersionSuccess(String version, String moduleNum);
}
