/*
 * Declares the top-level speaker session: transfer mode and foreground state, custom commands and
 * custom data with one settable listener or several added ones, release, and a feature query by
 * int. It also declares factories for six sub-managers, each taking an OnManagerReadyListener that
 * the example waits on before it uses the returned manager.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.*;

public interface IBluzManager {

    void setTransferMode(int transmode);

    void setForeground(boolean isForeground);

    void sendCustomCommand(int what, int arg1, int arg2, byte[] data);

    void sendCustomData(byte[] data);

    void setOnCustomCommandListener(OnCustomCommandListener listener);

    void setOnCustomDataListener(OnCustomDataListener listener);

    void addOnCustomDataListener(OnCustomDataListener listener);

    boolean removeOnCustomDataListener(OnCustomDataListener listener);

    void release();

    boolean isFeatureSupport(int feature);

    IAlarmManager getAlarmManager(OnManagerReadyListener listener);

    IRadioManager getRadioManager(OnManagerReadyListener listener);

    IAuxManager getAuxManager(OnManagerReadyListener listener);

    IMusicManager getMusicManager(OnManagerReadyListener listener);

    IRecordManager getRecordManager(OnManagerReadyListener listener);

    IUSoundManager getUSoundManager(OnManagerReadyListener listener);
}
