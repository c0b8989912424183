/*
 * Declares the aux mode's mute call and its UI change listener.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.*;

public interface IAuxManager {

    void mute();

    void setOnAuxUIChangedListener(OnAuxUIChangedListener listener);
}
