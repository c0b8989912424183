/*
 * Declares controls for the whole speaker: system time from the clock or from a given Calendar,
 * mode, volume and mute, EQ mode and raw EQ codes, three listener setters, the music folder list,
 * a content-changed check and the maximum volume.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.*;

import java.util.Calendar;
import java.util.List;

public interface IGlobalManager {

    void setSystemTime();

    void setSystemTime(Calendar calendar);

    void setMode(int mode);

    void setVolume(int val);

    void switchMute();

    void setEQMode(int val);

    void setEQParam(int[] codes);

    void setOnGlobalUIChangedListener(OnGlobalUIChangedListener listener);

    void setOnHotplugChangedListener(OnHotplugChangedListener listener);

    void setOnMessageListener(OnMessageListener listener);

    List<FolderEntry> getMusicFolderList();

    boolean isContentChanged();

    int getMaxVolume();
}
