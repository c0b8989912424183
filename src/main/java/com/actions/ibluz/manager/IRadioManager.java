/*
 * Declares radio controls: channel selection and read-back, the channel list, mute, band, and
 * scanning with a cancel call, a completion listener and a UI listener.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.*;

import java.util.List;

public interface IRadioManager {

    void select(int channel);

    void switchMute();

    void cancelScan();

    int getCurrentChannel();

    List<RadioEntry> getList();

    void setOnRadioUIChangedListener(OnRadioUIChangedListener listener);

    void setBand(int band);

    void scan();

    void setOnScanCompletionListener(OnScanCompletionListener listener);
}
