/*
 * Declares music playback: the playlist as a size, a short array to set and a paged read by index
 * and count through a listener, and the remote folders' status and pages. It also covers track
 * selection and stepping, play and pause, position and duration reads, loop mode, lyrics and two
 * change listeners.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.*;

public interface IMusicManager {

    int getPListSize();

    void setPList(short[] bList);

    void getPList(int index, int count, OnPListEntryReadyListener listener);

    void getRemoteMusicFoldersStatus(OnRemoteMusicFoldersStatusListener listener);

    void getRemoteMusicFolders(int index, int count, OnRemoteMusicFoldersReadyListener listener);

    void select(int index);

    void next();

    void previous();

    void play();

    void pause();

    int getCurrentPosition();

    int getDuration();

    void setLoopMode(int loopMode);

    void getLyric(OnLyricEntryReadyListener listener);

    void setOnMusicEntryChangedListener(OnMusicEntryChangedListener listener);

    void setOnMusicUIChangedListener(OnMusicUIChangedListener listener);
}
