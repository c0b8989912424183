/*
 * Declares recording start, pause and stop, plus a listener for recording UI changes.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.*;

public interface IRecordManager {

    void recStart();

    void recPause();

    void recStop();

    void setOnRecordUIChangedListener(OnRecordUIChangedListener listener);
}
