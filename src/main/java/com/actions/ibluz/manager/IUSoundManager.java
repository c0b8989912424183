/*
 * Declares transport controls for USound mode, namely next, previous, play and pause, plus a UI
 * change listener.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.*;

public interface IUSoundManager {

    void next();

    void previous();

    void play();

    void pause();

    void setOnUSoundUIChangedListener(OnUSoundUIChangedListener listener);
}
