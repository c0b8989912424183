package com.actions.ibluz.ota.updater;

public interface OnUpdateListener {

    /**
     * currentPack is the zero-based package number the device last accepted.
     */
    void onUpdateProgress(int currentPack, int packCount, int partId);

    void onUpdateError(int errorCode);

    /**
     * on update finish and reboot success
     */
    void onUpdateComplete();
}
