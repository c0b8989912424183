/*
 * Declares alarm management: listing alarms, rings and ring folders, setting or removing one alarm
 * or all of them, snooze and off, and snooze settings read through a listener and written as time,
 * count and overtime.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.*;

import java.util.List;

public interface IAlarmManager {

    List<FolderEntry> getRingFolderList();

    void remove(AlarmEntry alarm);

    void removeAll();

    void set(AlarmEntry alarm);

    List<AlarmEntry> getList();

    List<RingEntry> getRingList();

    void setOnAlarmUIChangedListener(OnAlarmUIChangedListener listener);

    void snooze();

    void off();

    void getSnoozeMessage(OnSnoozeMessageReadyListener listener);

    void setSnoozeMessage(int time, int count, int overtime);
}
