/*
 * Connects an app to an audio device through a protocol client built on the device's IO, polls the
 * device's status and passes each change on to listeners and to helper managers for each mode. The
 * constructor starts a thread that waits for the device's ready reply (and for the folder list
 * when the folder feature bit is set), then starts the status poll on the handler and posts the
 * ready listener. Each poll reply goes through the handle methods, which keep the last seen values
 * in fields and call a listener only when a value differs. A poll that gets no reply is retried a
 * bounded number of times, and then the device is disconnected. The inner music, radio, alarm,
 * aux, record and USB sound managers share these fields and the protocol client; each listener
 * setter resets its cached fields to -1 so the next poll reports current values.
 */
package com.actions.ibluz.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManagerData.*;
import com.actions.ibluz.manager.Protocol.Messages;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

/**
 * Instances must be built on a thread that has a Looper, because the handler field uses the
 * no-argument Handler constructor while the object is constructed; all polling, timeouts and ready
 * callbacks then run on that thread.
 */
public class BluzManager implements IBluzManager, IGlobalManager {
    private final static String MANAGER_VERSION = "1.2.6";
    private IBluzDevice device;
    /**
     * Built in init from the device's IO. Every command, status request and list request below
     * goes through it.
     */
    private Protocol.Client protocol;
    /**
     * Runs waitForReady and is interrupted by release.
     */
    private Thread initThread;

    /**
     * The listener is stored before init so the init thread's later notifyReady reaches it; the
     * constructor returns before the device has answered.
     */
    public BluzManager(Context context, IBluzDevice device, OnManagerReadyListener listener) {
        Log.v(TAG, "BluzManager create " + " ibluz version: " + MANAGER_VERSION);
        this.device = device;
        managerReadyListener = listener;
        init();
    }

    private static final String TAG = "BluzManager";

    /**
     * Adds a base for each group to the function id and returns -1 for an unknown group or an id
     * outside that group's range. For example CTL with funcId 55 gives 0x4300 + 0x37 = 0x4337,
     * while CTL with funcId 20 is in neither CTL range and gives -1.
     */
    public static int buildKey(int groupId, int funcId) {
        int key = -1;
        switch (groupId) {
            case CommandType.APP:
                if (funcId >= 24 && funcId <= 33) {
                    key = 0x5000 + funcId;
                }
                break;
            case CommandType.CTL:
                // CTL accepts two separate ranges, 0 to 9 and 50 to 99; ids 10 to 49 give -1.
                if ((funcId >= 0 && funcId <= 9)
                    || (funcId >= 50 && funcId <= 99)) {
                    key = 0x4300 + funcId;
                }
                break;
            case CommandType.QUE:
                // QUE, SET and ANS all accept 112 to 191 and differ only in their base; QUE with
                // 112 gives 0x5100 + 0x70 = 0x5170.
                if (funcId >= 112 && funcId <= 191) {
                    key = 0x5100 + funcId;
                }
                break;
            case CommandType.SET:
                if (funcId >= 112 && funcId <= 191) {
                    key = 0x5300 + funcId;
                }
                break;
            case CommandType.ANS:
                if (funcId >= 112 && funcId <= 191) {
                    key = 0x4100 + funcId;
                }
                break;
        }
        return key;
    }

    /**
     * Indexed by the device's mime index, so valid indexes are 0 to 6, and indexes 0, 5 and 6 all
     * map to MP3.
     */
    private static final String[] MIME_TYPES = new String[]{"MP3", "WMA", "WAV", "FLAC",
        "APE", "MP3", "MP3"};
    /**
     * Indexed by the device's encoding byte, 0 to 3. Index 0 is not a Java charset name;
     * decodeText replaces it with a charset chosen from the locale.
     */
    private static final String[] CHARSETS = new String[]{"ANSI", "UTF-16LE", "UTF-16BE", "UTF-8"};

    /**
     * Used where the device sends no encoding, such as alarm titles.
     */
    private static String decodeText(byte[] src) {
        return decodeText(src, "UTF-8");
    }

    /**
     * Replaces ANSI with a charset that depends on the locale, finds the end of the
     * zero-terminated text, and decodes only the bytes before the terminator. Returns null when
     * the platform rejects the charset name.
     */
    private static String decodeText(byte[] src, String charSet) {
        int count = 0;
        int size = src.length;

        if (charSet.equals("ANSI")) {
            // Locale strings such as zh_CN are lowercased and matched with contains, so a locale
            // with extra script or variant parts after the country still matches.
            String lan = Locale.getDefault().toString();
            lan = lan.toLowerCase();
            Log.d(TAG, "language: " + lan);
            if (lan.contains("zh_cn")) {
                charSet = "GB18030";
            } else if (lan.contains("zh_tw") || lan.contains("zh_hk")) {
                charSet = "BIG5";
            } else if (lan.contains("ja_jp")) {
                charSet = "Shift_JIS";
            } else if (lan.contains("ko_kr")) {
                charSet = "EUC-KR";
            } else {
                // Every locale not listed above, English ones included, falls back to GBK.
                charSet = "GBK";
            }
            Log.d(TAG, "charSet: " + charSet);
        }

        // UTF-16 text ends at a zero unit of two bytes on an even offset. Stepping by two keeps
        // the zero high byte of a character from ending the text: bytes 41 00 42 00 00 00 stop at
        // count 4 and decode two characters. A trailing odd byte is never included.
        if (charSet.startsWith("UTF-16")) {
            while (count + 1 < size) {
                if (src[count] == 0 && src[count + 1] == 0) {
                    break;
                }
                count += 2;
            }
        } else {
            // Other charsets stop at the first zero byte; with no zero byte the whole array is
            // decoded.
            while (count < size && src[count] != 0) {
                count++;
            }
        }

        try {
            return new String(src, 0, count, charSet);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delay after a status request before pollTimeoutTask checks for a reply; read each time
     * pollTask runs.
     */
    private int pollTimeoutMs = 5000;
    /**
     * Number of timeouts in a row that are retried before the device is disconnected.
     */
    private int pollMaxTimes = 5;

    /**
     * Values take effect from the next poll cycle; a timeout already posted keeps its old delay.
     */
    public void setPollTimeoutAndMaxTimes(int pollTimeoutInMs, int pollTimeoutMaxTimes) {
        this.pollTimeoutMs = pollTimeoutInMs;
        this.pollMaxTimes = pollTimeoutMaxTimes;
    }

    /**
     * new BluzManager -> waitForReady -> readyLatch(1):
     * await ready  -> requeststatus -> notifyReady -> OnManagerReadyListener
     */
    private void waitForReady() {
        // Runs on the init thread. An interrupt from release also ends the wait through this
        // catch, and the method then goes on to the poll and ready steps.
        try {
            readyLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The folder feature makes the ready callback create folderLatch before it counts down
        // readyLatch. The latch therefore already exists when this check is true.
        if (isFeatureSupport(FeatureFlag.FOLDER)) {
            try {
                folderLatch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "confirmReady" + readyLatch.toString());
        Log.i(TAG, "confirmReady() count down 0");
        // The poll is delayed by 100 ms, while notifyReady posts at once, so the ready listener
        // normally runs on the handler thread before the first status request.
        postDelayedPoll(100);
        notifyReady();
    }

    private void init() {
        // The client must exist before registerReadyCallback installs its callback, and that
        // callback must exist before the thread awaits readyLatch, hence this order.
        protocol = new Protocol.Client(device.getIO());
        registerReadyCallback();
        // Waiting on a separate thread keeps both the caller and the handler thread from blocking
        // on the device.
        initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                waitForReady();
            }
        });
        initThread.start();
    }

    @Override
    public void setTransferMode(int transmode) {
        // Only 1 selects ASCII; every other value passes false.
        boolean ascii = transmode == 1;
        protocol.setTransferMode(ascii);
    }

    /**
     * Count of one, counted down by the ready callback and awaited by the init thread.
     */
    private CountDownLatch readyLatch = null;

    private void registerReadyCallback() {
        // Created before the callback is installed so a fast reply always finds a latch to count
        // down.
        readyLatch = new CountDownLatch(1);
        Log.i(TAG, readyLatch.toString());
        protocol.setCustomCommandCallbackReady(new Messages.CustomCommandCallback() {
            @Override
            public void onResult(int cmd, int arg1, int arg2, byte[] data) {
                Log.i(TAG, "getSupportFeature onReady");
                // Two 32-bit halves form the feature mask, with arg1 low and arg2 high. arg1 is
                // masked after the cast, so its sign does not spill into the upper 32 bits.
                mSupportFeature = (((long) arg2) << 32) | (((long) arg1) & 0xFFFFFFFFL);
                Log.i(TAG, "getSupportFeature:" + mSupportFeature);
                if (isFeatureSupport(FeatureFlag.FOLDER)) {
                    requestFolderList();
                }
                Log.i(TAG, "onReady" + readyLatch.toString());
                readyLatch.countDown();
            }
        });
        Log.i(TAG, "getSupportFeature end" + readyLatch.toString());
    }
    /**
     * Stays null unless the ready reply reports the folder feature; counted down by the folder
     * list reply.
     */
    private CountDownLatch folderLatch = null;
    private void requestFolderList() {
        // Assigned before the request is sent so the reply callback and waitForReady both see the
        // same latch.
        folderLatch = new CountDownLatch(1);
        Log.i(TAG, "mFolderLatch" + folderLatch.toString());
        protocol.requestFolderList(new Messages.FolderListCallback() {
            @Override
            public void onResult(List<Messages.FolderInfo> itemList) {
                if (itemList != null) {
                    musicFolders.clear();
                    // Folder entries get display values numbered from 16 in list order, and each
                    // keeps its device value ORed with 0x100 as modeCommand. Folders with device
                    // values 2, 5 and 9 become values 16, 17 and 18 with modeCommands 0x102, 0x105
                    // and 0x109.
                    int folderValue = 16;
                    for (Messages.FolderInfo fi : itemList) {
                        FolderEntry entry = toFolderEntry(fi);
                        entry.modeCommand = entry.value | 0x100;
                        entry.value = folderValue;
                        folderValue++;
                        musicFolders.add(entry);
                    }
                }
                // Counted down even when the list is null, so the init thread is never left
                // waiting on an empty reply.
                folderLatch.countDown();
            }
        });
    }

    @Override
    public void setSystemTime() {
        // Uses the phone's current local time in its default time zone.
        Calendar calendar = Calendar.getInstance();
        Messages.SystemTime info = new Messages.SystemTime();
        // The year goes out as two bytes; a value of 300 is sent as low byte 300 % 256 = 44 and
        // high byte 300 / 256 = 1.
        info.yearLow = (byte) (calendar.get(Calendar.YEAR) % 0x100);
        info.yearHigh = (byte) (calendar.get(Calendar.YEAR) / 0x100);
        // Calendar.MONTH counts from zero, so adding one sends months as 1 to 12.
        info.month = (byte) (calendar.get(Calendar.MONTH) + 1);
        info.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        info.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        info.minute = (byte) calendar.get(Calendar.MINUTE);
        info.second = (byte) calendar.get(Calendar.SECOND);
        protocol.setSystemTime(info);
    }

    @Override
    public void setSystemTime(Calendar calendar) {
        Messages.SystemTime info = new Messages.SystemTime();
        info.yearLow = (byte) (calendar.get(Calendar.YEAR) % 0x100);
        info.yearHigh = (byte) (calendar.get(Calendar.YEAR) / 0x100);
        info.month = (byte) (calendar.get(Calendar.MONTH) + 1);
        info.day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        info.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        info.minute = (byte) calendar.get(Calendar.MINUTE);
        info.second = (byte) calendar.get(Calendar.SECOND);
        protocol.setSystemTime(info);
    }

    /**
     * Static, so setStateSyncInterval changes the poll delay for every instance; read at each
     * schedulePoll.
     */
    private static int STATE_SYNC_INTERVAL = 400;

    public void setStateSyncInterval(int val) {
        STATE_SYNC_INTERVAL = val;
    }

    @Override
    public void setMode(int mode) {
        protocol.setMode(mode);
    }

    @Override
    public void setVolume(int val) {
        protocol.setVolume(val);
    }

    @Override
    public void switchMute() {
        protocol.switchMute();
    }

    @Override
    public void setEQMode(int val) {
        protocol.setEqMode(val);
    }

    @Override
    public void setEQParam(int[] codes) {
        Messages.EqParam param = new Messages.EqParam(codes);
        protocol.setEqParam(param);
    }

    public void setDAENoDigitalSound() {
        // Selector 0 takes no further values; the other DAE setters use selectors 1 and 2.
        Messages.DaeParam param = new Messages.DaeParam(0);
        protocol.setDaeParam(param);

    }

     public void setDAEEQMode(int eqMode) {
         Messages.DaeParam param = new Messages.DaeParam(1, eqMode);
        protocol.setDaeParam(param);
     }

     public void setDAEEQParam(int[] items) {
        Messages.DaeParam param = new Messages.DaeParam(1, 7, items);
        protocol.setDaeParam(param);
     }

    public void setDAEOption(byte option) {
            Messages.DaeParam param = new Messages.DaeParam(2, option);
            Log.i(TAG,"setDAEOption"+option);
            protocol.setDaeParam(param);

    }

    private OnGlobalUIChangedListener mGlobalUIListener = null;

    @Override
    public void setOnGlobalUIChangedListener(OnGlobalUIChangedListener listener) {
        // Resetting the cached values to -1 makes the next poll treat them as changed and report
        // them to the new listener. Resetting bluzMode also makes that poll take the mode change
        // path, which releases the helper managers and calls onModeChanged.
        eqMode = -1;
        batteryLevel = -1;
        bluzVolume = -1;
        bluzMode = -1;
        mGlobalUIListener = listener;
    }

    private OnDAEChangedListener mDaeListener = null;
    public void setOnDAEChangedListener(OnDAEChangedListener listener) {
        // daeOption is a byte, so -1 here is also a value the device could send; in that case no
        // change is reported.
        daeMode = -1;
        daeOption = -1;
        mDaeListener = listener;
    }

    private OnHotplugChangedListener mHotplugListener = null;

    @Override
    public void setOnHotplugChangedListener(OnHotplugChangedListener listener) {
        // All five hotplug values are reset so the next poll reports each of them once to the new
        // listener.
        uhost = -1;
        cardHasMusic = -1;
        linein = -1;
        usbsound = -1;
        antennaState = -1;
        mHotplugListener = listener;
    }

    private OnMessageListener mMessageListener = null;

    @Override
    public void setOnMessageListener(OnMessageListener listener) {
        mMessageListener = listener;
    }

    private boolean isForeground = true;

    @Override
    public void setForeground(boolean isForeground) {
        // Setting false makes pollTask skip its request without removing it; setting true restarts
        // polling within 100 ms.
        this.isForeground = isForeground;
        if (isForeground) {
            postDelayedPoll(100);
        }
    }

    @Override
    public void sendCustomCommand(int what, int arg1, int arg2, byte[] data) {
        protocol.sendCustomCommand(what, arg1, arg2, data);
    }

    @Override
    public void sendCustomData(byte[] data) {
        protocol.sendCustomData(data);
    }

    private OnCustomCommandListener mCustomCommandListener = null;

    @Override
    public void setOnCustomCommandListener(OnCustomCommandListener listener) {
        mCustomCommandListener = listener;
        // Replaces the client's custom command callback on each call. The callback reads the field
        // when it runs, so a null listener leaves it installed but silent.
        protocol.setCustomCommandCallback(new Messages.CustomCommandCallback() {
            @Override
            public void onResult(int what, int arg1, int arg2, byte[] data) {
                Log.i(TAG, "mOnCustomCommandListener" + " ready");
                if (mCustomCommandListener != null) {
                    mCustomCommandListener.onReady(what,arg1,arg2,data);
                }
            }
        });
    }

    /**
     * use addOnCustomDataListener
     */
    @Override
    @Deprecated
    public void setOnCustomDataListener(OnCustomDataListener listener) {
        // Clearing first makes this setter replace every listener added through
        // addOnCustomDataListener.
        synchronized (onCustomDataListeners) {
            onCustomDataListeners.clear();
        }
        addOnCustomDataListener(listener);
    }

    @Override
    public void addOnCustomDataListener(OnCustomDataListener listener) {
        // A null listener is not added, but the callback below is still installed again.
        if (listener != null) {
            synchronized (onCustomDataListeners) {
                onCustomDataListeners.add(listener);
            }
        }

        // The callback is installed again on each add and walks the shared set, so every
        // registered listener receives each data block. Iteration over a CopyOnWriteArraySet uses
        // a snapshot, so removals during delivery affect only later blocks.
        protocol.setCustomDataCallback(new Messages.CustomDataCallback() {
            @Override
            public void onResult(byte[] data) {
                Log.i(TAG, "mOnCustomDataListener" + " ready");
                if (onCustomDataListeners != null) {
                    for (OnCustomDataListener onCustomDataListener : onCustomDataListeners) {
                        onCustomDataListener.onReady(data);
                    }
                }
            }
        });
    }

    @Override
    public boolean removeOnCustomDataListener(OnCustomDataListener listener) {
        synchronized (onCustomDataListeners) {
            return onCustomDataListeners.remove(listener);
        }
    }

    /**
     * Being a set, it holds a listener only once, so adding the same listener twice still delivers
     * each block once.
     */
    protected final Set<OnCustomDataListener> onCustomDataListeners = new CopyOnWriteArraySet<OnCustomDataListener>();

    private OnManagerReadyListener managerReadyListener = null;

    /**
     * Runs the listener on the handler thread and then clears it, so each listener that is set
     * fires at most once; a get manager call has to set a new one.
     */
    private void notifyReady() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (managerReadyListener != null) {
                    Log.i(TAG, "mHandler.postDelayed");
                    managerReadyListener.onReady();
                    managerReadyListener = null;
                }
            }
        });
    }

    @Override
    public void release() {
        // The client is released first. Setting isForeground false stops a queued pollTask from
        // sending, and removing the timeout stops a pending disconnect.
        protocol.release();
        isForeground = false;
        mHandler.removeCallbacks(pollTimeoutTask);
        initThread.interrupt();
        releaseHelpers();
    }

    /**
     * Only the music manager is released, which cancels its page timeouts and queued requests. The
     * alarm and radio references are dropped, so the next getAlarmManager or getRadioManager
     * builds a new one that reloads its lists.
     */
    private void releaseHelpers() {
        if (musicManager != null) {
            Log.d(TAG, "releaseManager");
            musicManager.release();
        }
        if (alarmManager != null) {
            alarmManager = null;
        }
        if (radioManager != null) {
            radioManager = null;
        }
    }

    /**
     * True when no status request is outstanding: pollTask sends only while it is true, and
     * pollTimeoutTask acts only while it is false.
     */
    private boolean pollIdle = true;
    private int pollRetries = 0;

    /**
     * Marks the poll busy before sending so a second pollTask run cannot send a request on top of
     * this one.
     */
    private synchronized void requestStatusPoll() {
        pollIdle = false;
        protocol.requestStatus(new Messages.StatusCallback() {
            @Override
            public void onResult(Messages.GlobalStatus globalStatus,
                                 Messages.MusicStatus musicStatus, Messages.RadioStatus radioStatus,
                                 Messages.AuxStatus auxStatus, Messages.RecordStatus recordStatus,
                                 Messages.USoundStatus uSoundStatus) {
                // Each part may be null and is then skipped by its handler. The global status goes
                // after music, radio and aux, so a mode change releases the helpers only after
                // they got this reply.
                handleMusic(musicStatus);
                handleRadio(radioStatus);
                handleAux(auxStatus);
                handleGlobal(globalStatus);
                handleRecord(recordStatus);
                handleUSound(uSoundStatus);
                // A reply resets the retry count so each later timeout gets the full retry budget
                // again.
                pollRetries = 0;
                schedulePoll();
            }
        });
    }

    /**
     * Fires pollTimeoutMs after a request. If no reply has come, schedulePoll marks the poll idle
     * and queues the next one. With the defaults, timeouts at counts 0 to 4 are retried, and a
     * sixth timeout in a row, at count 5, disconnects the device.
     */
    private Runnable pollTimeoutTask = new Runnable() {
        @Override
        public synchronized void run() {
            if (!pollIdle) {
                if (pollRetries < pollMaxTimes) {
                    Log.w(TAG,"poll no reponse time out: " + pollTimeoutMs + " ms," +
                            " current times: " + (pollRetries + 1) +" , max times: " + pollMaxTimes);
                    schedulePoll();
                }   else {
                    Log.w(TAG,"poll quit");
                    device.disconnect(null);
                }
                pollRetries++;
            }
        }
    };

    /**
     * Removing before posting keeps only one timeout pending. When the poll is busy or in the
     * background nothing is posted again; a reply, a timeout or setForeground(true) restarts the
     * cycle.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public synchronized void run() {
            if (pollIdle && isForeground) {
                mHandler.removeCallbacks(pollTimeoutTask);
                mHandler.postDelayed(pollTimeoutTask, pollTimeoutMs);
                requestStatusPoll();
            }
        }
    };

    private int bluzMode;
    private int bluzVolume;
    private int bluzVolumeMute;
    private int batteryLevel;
    private int batteryCharging;
    private int cardHasMusic;
    private int uhost;
    private int usbsound;
    private boolean contentChanged;
    private boolean mModeChangePending;
    private int linein;
    private int antennaState;
    /**
     * Holds 31 until the first global status replaces it.
     */
    private int maxVolume = 31;

    /**
     * @see #isFeatureSupport(int)
     */
    private long mSupportFeature = 0x104C3L;

    /**
     * Set once the channel list of the current band has been received.
     */
    private boolean radioBandListReady;

    /**
     * Each group of values is compared with its cached copy, and its listener is called only on a
     * change, so a reply that matches the cache calls no listener.
     */
    private void handleGlobal(Messages.GlobalStatus g) {
        if (g == null) return;
        maxVolume = g.maxVolume;
        // Volume and mute are compared together, so toggling mute without a level change is still
        // reported.
        if (bluzVolume != g.volume || bluzVolumeMute != g.volumeMute) {
            bluzVolume = g.volume;
            bluzVolumeMute = g.volumeMute;
            if (mGlobalUIListener != null) {
                mGlobalUIListener.onVolumeChanged(bluzVolume, bluzVolumeMute != 0);
            }
        }
        if (batteryLevel != g.batteryLevel || batteryCharging != g.batteryCharging) {
            batteryLevel = g.batteryLevel;
            batteryCharging = g.batteryCharging;
            if (mGlobalUIListener != null) {
                // Charging is reported as true only when the device sends exactly 1.
                mGlobalUIListener.onBatteryChanged(batteryLevel, batteryCharging == 0x01);
            }
        }

        if (eqMode != g.eqMode) {
            eqMode = g.eqMode;
            if (mGlobalUIListener != null) {
                mGlobalUIListener.onEQChanged(eqMode);
            }
        }
        if (daeMode != g.daeMode) {
            daeMode = g.daeMode;
            if (mDaeListener != null) {
                mDaeListener.onDAEModeChanged(daeMode);
            }
        }
        if(daeOption != g.daeOption) {
            daeOption = g.daeOption;
            if (mDaeListener != null) {
                mDaeListener.onDAEOptionChanged(daeOption);
            }
        }
        // A card becoming 1 sets mModeChangePending, which forces the mode block below even if the
        // mode stays the same. A card inserted during card playback therefore releases the helpers
        // and calls onModeChanged with the same mode.
        if (g.cardState != cardHasMusic) {
            cardHasMusic = g.cardState;
            if (cardHasMusic == 1) {
                mModeChangePending = true;
            }
            if (mHotplugListener != null) {
                mHotplugListener.onCardChanged(cardHasMusic != 0);
            }
        }
        if (g.uhostState != uhost) {
            uhost = g.uhostState;
            if (uhost == 1) {
                mModeChangePending = true;
            }
            if (mHotplugListener != null) {
                mHotplugListener.onUhostChanged(uhost != 0);
            }
        }
        // a mode change (or a pending hotplug change in an active mode) drops the sub-managers
        if (bluzMode != g.mode || (isModeActive() && mModeChangePending)) {
            mModeChangePending = false;
            Log.i(TAG, "mode changed. from " + bluzMode + " to " + g.mode);
            bluzMode = g.mode;
            // Helpers made for the old mode are dropped, so the app must fetch new managers for
            // the new mode.
            releaseHelpers();
            if (mGlobalUIListener != null) {
                mGlobalUIListener.onModeChanged(bluzMode);
            }
        }
        // Called on every poll that reports music ready; markReady signals the ready listener only
        // once for each manager.
        if (g.musicReady != 0x00 && musicManager != null) {
            musicManager.markReady();
        }
        // alarmState is stored only while an alarm listener is set, so a state seen before that is
        // reported on the first poll after it is set.
        if (alarmState != g.alarmState && mAlarmUIListener != null) {
            alarmState = g.alarmState;
            mAlarmUIListener.onStateChanged(alarmState);
        }
        if (g.usbSoundState != usbsound) {
            usbsound = g.usbSoundState;
            if (mHotplugListener != null) {
                mHotplugListener.onUSBSoundChanged(usbsound == 1);
            }
        }
        if (g.lineinState != linein) {
            linein = g.lineinState;
            if (mHotplugListener != null) {
                mHotplugListener.onLineinChanged(linein != 0);
            }
        }
        if (g.antennaState != antennaState) {
            antennaState = g.antennaState;
            if (mHotplugListener != null) {
                mHotplugListener.onAntennaChanged(antennaState != 0);
            }
        }

        // No change check is made here, so a dialog type the device keeps reporting is delivered
        // on each poll. Type 5 cancels, 1 shows a dialog whose answers go back to the device, and
        // any other nonzero type shows a toast.
        if (g.dialogType != 0 && mMessageListener != null) {
            if (g.dialogType == 5) {
                mMessageListener.onCancel();
            } else if (g.dialogType == 1) {
                mMessageListener.onDialog(g.dialogText, g.dialogTimeout, new CallbackListener() {
                    @Override
                    public void onReceive(int timeout) {
                        protocol.replyTimeout(timeout);
                    }
                    @Override
                    public void onPositive() {
                        protocol.replyChoice(0);
                    }
                    @Override
                    public void onNegative() {
                        protocol.replyChoice(1);
                    }
                });
            } else {
                mMessageListener.onToast(g.dialogText);
            }
        }

        // In modes that are not active, contentChanged keeps its last value instead of being
        // cleared.
        if (isModeActive()) {
            if (g.contentChanged == 1) {
                contentChanged = true;
            } else {
                contentChanged = false;
            }
        }
    }

    /**
     * Returns false for the A2DP, line-in, radio, alarm and recording modes, true for all others.
     */
    private boolean isModeActive() {
        boolean flag = false;
        // Reads the cached bluzMode. handleGlobal calls this before storing a new mode, so the
        // pending hotplug check there uses the previous mode.
        switch (bluzMode) {
            case FuncMode.A2DP:
            case FuncMode.LINEIN:
            case FuncMode.RADIO:
            case FuncMode.ALARM:
            case FuncMode.CARDREC:
            case FuncMode.UHOSTREC:
                flag = false;
                break;
            default:
                flag = true;
                break;
        }
        return flag;
    }


    private OnRadioUIChangedListener radioUI = null;
    private int radioBand;
    private int radioChannel;
    private int radioState;
    private int scanState;

    protected final static int MSG_READY = 0x0102;

    /**
     * Built with the Looper of the constructing thread; polls, timeouts, page requests and ready
     * notices all run on that thread in posting order.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_READY: {
                    Log.i(TAG, "MESSAGE_MANAGER_READY");
                    // notifyReady posts again, so the listener runs one step later. The get
                    // manager methods remove earlier MSG_READY messages before sending, so
                    // repeated calls fire the listener once.
                    notifyReady();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * A band change is reported only once the band's channel list is ready, so after setBand the
     * new band waits until the list reply arrives.
     */
    private void handleRadio(Messages.RadioStatus radio) {
        if (radio == null) return;
        if (radioBand != radio.band && radioBandListReady) {
            radioBand = radio.band;
            if (radioUI != null) {
                radioUI.onBandChanged(radioBand);
            }
        }
        if (radioChannel != radio.channel) {
            radioChannel = radio.channel;
            if (radioUI != null) {
                radioUI.onChannelChanged(radioChannel);
            }
        }
        int newRadioState;
        // Scanning wins over playing: scanning gives state 3, otherwise a playing value of 0 gives
        // 1 and anything else gives 2.
        if (radio.scanning == 0x01) {
            newRadioState = 3;
        } else {
            if (radio.playing == 0x00) {
                newRadioState = 1;
            } else {
                newRadioState = 2;
            }
        }
        if (radioState != newRadioState) {
            radioState = newRadioState;
            if (radioUI != null) {
                radioUI.onStateChanged(radioState);
            }
        }
        // scanState is 1 after setOnScanCompletionListener, 2 while the device scans, and 3 once a
        // scan ends. Only the change from 2 to 3 requests a new channel list, whose reply calls
        // the scan listener.
        if (radio.scanning == 0x01) {
            scanState = 2;
        } else if (radio.scanning == 0x00 && scanState == 2) {
            scanState = 3;
            if (radioManager != null) {
                radioManager.requestChannelList();
            }
        }
    }

    private int loopMode;
    private int eqMode;
    private int daeMode;
    private byte daeOption;
    private int musicState;
    private int songPosition;
    private int duration;
    private int pListSize;
    private int songIndex;
    private boolean hasLyric = false;
    private OnMusicUIChangedListener musicUI = null;

    /**
     * Marks the poll idle before posting so the next pollTask run sends a request.
     */
    private void schedulePoll() {
        pollIdle = true;
        postDelayedPoll(STATE_SYNC_INTERVAL);
    }

    private void postDelayedPoll(int delay) {
        // Removing before posting keeps only one pollTask pending, even when the foreground setter
        // and a reply both schedule one.
        mHandler.removeCallbacks(pollTask);
        mHandler.postDelayed(pollTask, delay);
    }

    private int recordHour;
    private int recordMinute;
    private int recordSecond;
    private int recordState;
    private OnRecordUIChangedListener recordUIL = null;

    /**
     * The three time fields are compared as a whole, so a change in any one of them reports the
     * full time once.
     */
    private void handleRecord(Messages.RecordStatus recordStatus) {
        if (recordStatus == null) return;
        int oldRecordHour = recordHour;
        int oldRecordMinute = recordMinute;
        int oldRecordSecond = recordSecond;
        recordHour = recordStatus.hour;
        recordMinute = recordStatus.minute;
        recordSecond = recordStatus.second;
        if (recordHour != oldRecordHour || recordMinute != oldRecordMinute
                || recordSecond != oldRecordSecond) {
            if (recordUIL != null)
                recordUIL.onRecordTimeChanged(recordHour, recordMinute, recordSecond);
        }
        int oldRecordState = recordState;
        recordState = recordStatus.state;
        if (recordState != oldRecordState) {
            if (recordUIL != null)
                recordUIL.onStateChanged(recordState);
        }
    }

    private int auxState;
    private OnAuxUIChangedListener auxUIL = null;

    private void handleAux(Messages.AuxStatus auxStatus) {
        if (auxStatus == null) return;
        int newAuxState;
        // Device state 2 maps to 1, and every other state maps to 2.
        if (auxStatus.state == 2) {
            newAuxState = 1;
        } else {
            newAuxState = 2;
        }
        if (auxState != newAuxState) {
            auxState = newAuxState;
            if (auxUIL != null) {
                auxUIL.onStateChanged(auxState);
            }
        }
    }

    /**
     * Position, duration and list size are copied on every poll without a callback; getters read
     * them directly.
     */
    private void handleMusic(Messages.MusicStatus music) {
        if (music == null) return;
        songPosition = music.position;
        duration = music.duration;
        pListSize = music.pListSize;
        int newMusicState;
        // Device play state 2 maps to 1, and every other state maps to 2.
        if (music.playState == 2) {
            newMusicState = 1;
        } else {
            newMusicState = 2;
        }

        if (musicState != newMusicState) {
            musicState = newMusicState;
            if (musicUI != null) {
                musicUI.onStateChanged(musicState);
            }
        }

        if (loopMode != music.loopMode) {
            loopMode = music.loopMode;
            if (musicUI != null) {
                musicUI.onLoopChanged(loopMode);
            }
        }

        // A song is fetched only for a nonzero index that differs from the cached one while a
        // ready music manager exists. getMusicManager resets songIndex to 0, so the first nonzero
        // index after it always triggers a fetch.
        if (music.songIndex != 0x00 && music.songIndex != songIndex && musicManager != null && musicManager.isReady()) {
            Log.i(TAG, "song changed. from " + songIndex + " to " + music.songIndex + ", lyric:" + music.hasLyric);
            songIndex = music.songIndex;
            hasLyric = music.hasLyric != 0x00;
            musicManager.requestCurrentSong();
        }
    }

    /**
     * 定义FolderList，由getMusicFolderList()获取
     */
    private ArrayList<FolderEntry> musicFolders = new ArrayList<FolderEntry>();

    /**
     * 返回音乐Folder List
     */
    @Override
    public List<FolderEntry> getMusicFolderList() {
        return musicFolders;
    }

    private FolderEntry toFolderEntry(Messages.FolderInfo folder) {
        FolderEntry entry = new FolderEntry();
        entry.value = folder.value;
        // The folder's encoding byte selects the charset from CHARSETS.
        entry.name = decodeText(folder.nameBytes, CHARSETS[folder.encoding]);
        return entry;
    }

    @Override
    public boolean isFeatureSupport(int feature) {
        // Feature n tests bit n of the 64-bit mask; feature 33 tests 1L << 33, which is bit 1 of
        // arg2 from the ready reply. Java uses only the low six bits of a long shift count, so
        // feature 64 tests bit 0.
        boolean result = (mSupportFeature & (1L << feature)) != 0;
        Log.i(TAG, "isFeature mSupportFeature "+mSupportFeature);
        Log.i(TAG, "isFeature "+feature+" Support "+result);
        return result;
    }

    @Override
    public boolean isContentChanged() {
        return contentChanged;
    }

    @Override
    public int getMaxVolume() {
        return maxVolume;
    }

    private AlarmManagerImpl alarmManager;

    @Override
    public IAlarmManager getAlarmManager(OnManagerReadyListener listener) {
        // The alarm manager is kept between calls; the new listener replaces any pending one. A
        // loaded manager signals ready through MSG_READY, and a new one signals on its first alarm
        // list reply.
        managerReadyListener = listener;
        if (alarmManager == null)
            alarmManager = new AlarmManagerImpl();
        if (alarmManager.isReady()) {
            mHandler.removeMessages(MSG_READY);
            mHandler.sendEmptyMessage(MSG_READY);
        }
        return alarmManager;
    }

    private RadioManagerImpl radioManager;

    @Override
    public IRadioManager getRadioManager(OnManagerReadyListener listener) {
        managerReadyListener = listener;
        if (radioManager == null)
            radioManager = new RadioManagerImpl();
        if (radioManager.isReady()) {
            mHandler.removeMessages(MSG_READY);
            mHandler.sendEmptyMessage(MSG_READY);
        }
        return radioManager;
    }

    private AuxManagerImpl auxManager;

    @Override
    public IAuxManager getAuxManager(OnManagerReadyListener listener) {
        managerReadyListener = listener;
        // A new aux manager is made on each call and signals ready at once, since it loads
        // nothing.
        auxManager = new AuxManagerImpl();
        mHandler.removeMessages(MSG_READY);
        mHandler.sendEmptyMessage(MSG_READY);
        return auxManager;
    }

    private MusicManagerImpl musicManager;

    @Override
    public IMusicManager getMusicManager(OnManagerReadyListener listener) {
        managerReadyListener = listener;
        // A new instance each call starts with notifyPending true, so its first ready signal goes
        // to this listener. Resetting songIndex makes the next poll with a nonzero song index
        // fetch the current song.
        musicManager = new MusicManagerImpl();
        songIndex = 0;
        return musicManager;
    }

    private RecordManagerImpl recordManager;

    @Override
    public IRecordManager getRecordManager(OnManagerReadyListener listener) {
        managerReadyListener = listener;
        recordManager = new RecordManagerImpl();
        mHandler.removeMessages(MSG_READY);
        mHandler.sendEmptyMessage(MSG_READY);
        return recordManager;
    }

    private USoundManagerImpl uSoundManager;

    @Override
    public IUSoundManager getUSoundManager(OnManagerReadyListener listener) {
        managerReadyListener = listener;
        uSoundManager = new USoundManagerImpl();
        mHandler.removeMessages(MSG_READY);
        mHandler.sendEmptyMessage(MSG_READY);
        return uSoundManager;
    }

    private class AuxManagerImpl implements IAuxManager {
        @Override
        public void mute() {
            protocol.muteAux();
        }

        @Override
        public void setOnAuxUIChangedListener(OnAuxUIChangedListener listener) {
            // Reset so the next aux status is reported to the new listener.
            auxState = -1;
            auxUIL = listener;
        }
    }

    private class RadioManagerImpl implements IRadioManager {
        private ArrayList<RadioEntry> channelList = new ArrayList<RadioEntry>();
        private OnScanCompletionListener scanListener = null;
        /**
         * True until the first channel list reply; isReady returns its inverse.
         */
        private boolean initialLoad = true;

        /**
         * The channel list is requested at once; readiness comes from the reply, not from
         * construction.
         */
        public RadioManagerImpl() {
            requestChannelList();
        }

        public boolean isReady() {
            return !initialLoad;
        }

        public void requestChannelList() {
            protocol.requestRadioChannels(new Messages.RadioChannelsCallback() {
                @Override
                public void onResult(List<Messages.RadioChannelInfo> channels) {
                    channelList.clear();
                    for (Messages.RadioChannelInfo channel : channels) {
                        RadioEntry entry = new RadioEntry();
                        entry.channel = channel.channel;
                        channelList.add(entry);
                    }

                    // Lets handleRadio report band changes again after setBand cleared this flag.
                    radioBandListReady = true;
                    // Only the first reply signals ready; later refreshes after setBand or a scan
                    // only feed the scan listener.
                    if (initialLoad) {
                        Log.i(TAG, "updateChannelList onReady");
                        notifyReady();
                        initialLoad = false;
                    }

                    if (scanListener != null) {
                        scanListener.onCompletion(channelList);
                    }
                }
            });
        }

        @Override
        public void select(int channel) {

            protocol.selectChannel(channel);
        }

        @Override
        public void switchMute() {
            protocol.radioMute();
        }

        @Override
        public void cancelScan() {
            protocol.cancelScan();
        }

        @Override
        public int getCurrentChannel() {
            // Returns the channel from the last poll, not a value read from the device.
            return radioChannel;
        }

        @Override
        public List<RadioEntry> getList() {
            return channelList;
        }

        @Override
        public void setOnRadioUIChangedListener(OnRadioUIChangedListener listener) {
            // The channel is reset to 0 rather than -1, so a device channel of 0 is not reported
            // to the new listener; state and band reset to -1.
            radioChannel = 0;
            radioState = -1;
            radioBand = -1;
            radioUI = listener;
        }

        @Override
        public void setBand(int band) {
            // Clearing the ready flag holds back band reports until the new band's channel list
            // arrives.
            protocol.setBand(band);
            radioChannel = 0;
            radioBandListReady = false;
            requestChannelList();
        }

        @Override
        public void scan() {
            protocol.startScan();
        }

        @Override
        public void setOnScanCompletionListener(OnScanCompletionListener listener) {
            // Sets scanState to 1 so that a scan started afterwards and then finished passes 2 and
            // 3 and refreshes the list.
            scanState = 1;
            scanListener = listener;
        }
    }

    private class AlarmManagerImpl implements IAlarmManager {
        private ArrayList<AlarmEntry> alarmList = new ArrayList<AlarmEntry>();
        private ArrayList<RingEntry> ringList = new ArrayList<RingEntry>();
        private ArrayList<FolderEntry> ringFolderList = new ArrayList<FolderEntry>();
        private OnSnoozeMessageReadyListener snoozeListener = null;
        private boolean initialLoad = true;

        /**
         * Ring folders, rings and alarms are requested in turn; only the alarm reply marks the
         * manager ready.
         */
        public AlarmManagerImpl() {
            requestRingFolders();
            requestRings();
            requestAlarms();
        }

        public boolean isReady() {
            return !initialLoad;
        }

        @Override
        public List<FolderEntry> getRingFolderList() {
            return ringFolderList;
        }

        private void requestRingFolders() {
            protocol.requestRingFolders(new Messages.FolderListCallback() {
                @Override
                public void onResult(List<Messages.FolderInfo> itemList) {
                    if (itemList != null) {
                        ringFolderList.clear();
                        for (Messages.FolderInfo fi : itemList) {
                            ringFolderList.add(toFolderEntry(fi));
                        }
                    }
                }
            });
        }

        private void requestAlarms() {
            protocol.requestAlarms(new Messages.AlarmListCallback() {
                @Override
                public void onResult(List<Messages.AlarmInfo> alarms) {
                    // The list is cleared before the null check, so a null reply empties it and
                    // does not mark the manager ready.
                    alarmList.clear();
                    if (alarms == null)
                        return;
                    for (Messages.AlarmInfo alarm : alarms) {
                        alarmList.add(toAlarmEntry(alarm));
                    }

                    if (initialLoad) {
                        notifyReady();
                        initialLoad = false;
                    }
                }
            });
        }

        private void requestRings() {
            protocol.requestRings(new Messages.RingListCallback() {
                @Override
                public void onResult(List<Messages.RingInfo> rings) {
                    ringList.clear();
                    if (rings == null)
                        return;

                    // Ring ids are numbered from 1 within each source: rings with sources 0, 1 and
                    // 0 get ids 1, 1 and 2. Each source must be below SOURCE_COUNT.
                    int[] sourceCounts = new int[RingSource.SOURCE_COUNT];
                    for (Messages.RingInfo ring : rings) {
                        RingEntry entry = toRingEntry(ring);
                        sourceCounts[entry.source]++;
                        entry.id = sourceCounts[entry.source];
                        ringList.add(entry);
                    }
                }
            });
        }

        private void requestSnoozeMessage() {
            protocol.requestSnoozeMessage(new Messages.SnoozeCallback() {
                @Override
                public void onResult(Messages.SnoozeParam snoozeParam) {
                    // The listener is cleared after one reply, so each getSnoozeMessage call gets
                    // exactly one answer.
                    if (snoozeListener != null) {
                        snoozeListener.onReady(snoozeParam.time, snoozeParam.count, snoozeParam.overtime);
                        snoozeListener = null;
                    }
                }
            });
        }

        private RingEntry toRingEntry(Messages.RingInfo ring) {
            RingEntry entry = new RingEntry();
            entry.source = ring.source;
            entry.name = decodeText(ring.name, CHARSETS[ring.nameEncoding]);
            return entry;
        }

        private AlarmEntry toAlarmEntry(Messages.AlarmInfo alarm) {
            AlarmEntry entry = new AlarmEntry();
            entry.title = decodeText(alarm.title);
            entry.index = alarm.index;
            entry.state = alarm.state != 0x00;
            entry.hour = alarm.hour;
            entry.minute = alarm.minute;
            for (int i = 0; i < entry.repeat.length; i++) {
                // Bit i of repeatBits becomes repeat[i]; a value of 0x05 makes entries 0 and 2
                // true.
                entry.repeat[i] = (alarm.repeatBits & (1 << i)) != 0;
            }
            entry.ringId = alarm.ringId;
            entry.ringType = alarm.ringType;
            return entry;
        }

        private Messages.AlarmInfo fromAlarmEntry(AlarmEntry entry) {
            Messages.AlarmInfo info = new Messages.AlarmInfo();
            // getBytes uses the platform default charset, which on Android is UTF-8, the same
            // charset decodeText uses for titles.
            info.title = entry.title.getBytes();
            info.index = (byte) entry.index;
            info.state = (byte) (entry.state ? 0x01 : 0x00);
            info.hour = (byte) entry.hour;
            info.minute = (byte) entry.minute;
            info.repeatBits = 0x00;
            // Builds repeatBits the reverse way, so entries 0 and 2 set give 0x05.
            for (int i = 0; i < entry.repeat.length; i++) {
                if (entry.repeat[i]) {
                    info.repeatBits |= (1 << i);
                }
            }
            info.ringType = (byte) entry.ringType;
            info.ringId = entry.ringId;
            return info;
        }

        @Override
        public void remove(AlarmEntry myAlarm) {
            // The device removes by index, while the local list removes by equals on the given
            // entry.
            protocol.removeAlarm(myAlarm.index);
            alarmList.remove(myAlarm);
        }

        @Override
        public void removeAll() {
            // Index -1 asks the device to remove every alarm; the local list is cleared to match.
            protocol.removeAlarm(-1);
            alarmList.clear();
        }

        @Override
        public void set(AlarmEntry myAlarm) {
            // Sends the alarm and adds it locally only if the list does not already contain an
            // equal entry.
            protocol.setAlarm(myAlarm.index, myAlarm.state, fromAlarmEntry(myAlarm));
            if (!alarmList.contains(myAlarm)) {
                alarmList.add(myAlarm);
            }
        }

        @Override
        public List<AlarmEntry> getList() {
            return alarmList;
        }

        @Override
        public List<RingEntry> getRingList() {
            return ringList;
        }

        @Override
        public void setOnAlarmUIChangedListener(OnAlarmUIChangedListener listener) {
            // Stored in the outer field that handleGlobal reads on each poll.
            mAlarmUIListener = listener;
        }

        @Override
        public void snooze() {
            protocol.snoozeAlarm();
        }

        @Override
        public void off() {
            protocol.offAlarm();
        }

        @Override
        public void getSnoozeMessage(OnSnoozeMessageReadyListener listener) {
            // The listener is stored before the request so the reply finds it.
            snoozeListener = listener;
            requestSnoozeMessage();
        }

        @Override
        public void setSnoozeMessage(int time, int count, int overtime) {
            Messages.SnoozeParam snoozeParam = new Messages.SnoozeParam(time, count, overtime);
            protocol.setSnoozeMessage(snoozeParam);
        }
    }

    private class MusicManagerImpl implements IMusicManager {
        private MusicEntry currentSong = null;
        private OnLyricEntryReadyListener lyricListener = null;
        private OnMusicEntryChangedListener musicEntryListener = null;
        /**
         * Pending page requests keyed by packed index and count. SparseArray keeps keys sorted, so
         * keyAt(0) is the smallest key, which orders requests by count and then by index, not by
         * arrival.
         */
        private SparseArray<OnPListEntryReadyListener> pListCallbacks = new SparseArray<OnPListEntryReadyListener>();
        private SparseArray<OnRemoteMusicFoldersReadyListener> remoteMusicFolderListCallbacks = new SparseArray<OnRemoteMusicFoldersReadyListener>();
        /**
         * Stays true until the first ready signal, so this manager signals ready only once.
         */
        private boolean notifyPending = true;
        private boolean musicReady = false;
        /**
         * False while a page or folder request is outstanding; the timeout tasks resend only while
         * these are false.
         */
        private boolean pListIdle = true;
        private boolean folderIdle = true;
        private int pListKey;
        private int folderKey;
        private boolean released = false;

        /**
         * Setting released makes later fetches return early. Clearing both queues makes replies
         * still in flight be dropped by their size check.
         */
        public synchronized void release() {
            Log.w(TAG, "release: release music manager");
            released = true;
            mHandler.removeCallbacks(pListTimeout);
            mHandler.removeCallbacks(folderTimeout);
            pListCallbacks.clear();
            remoteMusicFolderListCallbacks.clear();
        }

        /**
         * Resends the same page if no reply came within 5000 ms; each resend arms the timeout
         * again, so this repeats until a reply or release.
         */
        private Runnable pListTimeout = new Runnable() {
            @Override
            public synchronized void run() {
                if (!pListIdle) {
                    Log.w(TAG, "plist no reponse:" + pListKey);
                    getPlistFromClient(pListKey);
                }
            }
        };

        private Runnable folderTimeout = new Runnable() {
            @Override
            public synchronized void run() {
                if (!folderIdle) {
                    Log.w(TAG, "remote music folder no reponse:" + folderKey);
                    getRemoteMusicFoldersFromClient(folderKey);
                }
            }
        };

        private PListEntry toPListEntry(Messages.PListItem item) {
            PListEntry entry = new PListEntry();
            entry.index = item.index;
            entry.mimeType = MIME_TYPES[item.mimeIndex];
            // Fields the device sends as null stay unset in the entry.
            if (item.name != null)
                entry.name = decodeText(item.name, CHARSETS[item.nameEncoding]);
            if (item.title != null)
                entry.title = decodeText(item.title, CHARSETS[item.titleEncoding]);
            if (item.artist != null)
                entry.artist = decodeText(item.artist, CHARSETS[item.artistEncoding]);
            if (item.album != null)
                entry.album = decodeText(item.album, CHARSETS[item.albumEncoding]);
            if (item.genre != null)
                entry.genre = decodeText(item.genre, CHARSETS[item.genreEncoding]);
            return entry;
        }

        public boolean isReady() {
            return musicReady;
        }

        @Override
        public int getPListSize() {
            return pListSize;
        }

        private void dispatchPList() {
            // Starts the next queued page request, if any, after a reply.
            if (pListCallbacks.size() > 0) {
                getPlistFromClient(pListCallbacks.keyAt(0));
            }
        }

        private void dispatchRemoteFolders() {
            if (remoteMusicFolderListCallbacks.size() > 0) {
                getRemoteMusicFoldersFromClient(remoteMusicFolderListCallbacks.keyAt(0));
            }
        }

        /**
         * 每个short按低字节在前写入
         */
        @Override
        public void setPList(short[] bList) {
            // A short of 0x1234 is written as bytes 0x34 and 0x12.
            byte[] list = new byte[bList.length * 2];
            int i = 0;
            for (short item : bList) {
                list[i++] = (byte) (item & 0xFF);
                list[i++] = (byte) ((item >> 8) & 0xFF);
            }
            protocol.setPList(list);
        }

        @Override
        public void getPList(int index, int count, OnPListEntryReadyListener listener) {
            // A fetch starts only when the queue was empty; otherwise the running chain reaches
            // this key after the earlier ones. Page and folder requests exclude each other, so the
            // folder queue is cleared and its chain stops at its next reply.
            boolean start = pListCallbacks.size() == 0;
            remoteMusicFolderListCallbacks.clear();
            // Index and count must each fit in 16 bits: index 10 with count 20 gives 10 + 20 *
            // 65536 = 1310730. A second request with the same key replaces the earlier listener.
            int key = index | (count << 16);
            pListCallbacks.append(key, listener);
            if (start) {
                getPlistFromClient(key);
            }
        }

        @Override
        public void getRemoteMusicFoldersStatus(
                final OnRemoteMusicFoldersStatusListener listener) {
            // The reply removes the task, so onFail(-1) runs only when no reply arrived within
            // 2000 ms.
            final RemoteFoldersStatusTask task = new RemoteFoldersStatusTask(listener);
            protocol.requestRemoteFoldersStatus(new Messages.RemoteFoldersStatusCallback() {
                @Override
                public void onResult(Messages.RemoteFoldersStatus status) {
                    listener.onSuccess(toRemoteFoldersStatus(status));
                    mHandler.removeCallbacks(task);
                }
            });
            mHandler.postDelayed(task, 2000);
        }

        private class RemoteFoldersStatusTask implements Runnable {
            private final OnRemoteMusicFoldersStatusListener listener;

            public RemoteFoldersStatusTask(OnRemoteMusicFoldersStatusListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail(-1);
                }
            }
        }

        @Override
        public void getRemoteMusicFolders(int index, int count, OnRemoteMusicFoldersReadyListener listener) {
            boolean start = remoteMusicFolderListCallbacks.size() == 0;
            pListCallbacks.clear();
            int key = index | (count << 16);
            remoteMusicFolderListCallbacks.append(key, listener);
            if (start) {
                getRemoteMusicFoldersFromClient(key);
            }
        }

        /**
         * Cancels the folder timeout so the folder chain cannot resend, then arms this page's
         * timeout. The key is split back into index and count: 1310730 gives index 10 and count
         * 20.
         */
        private synchronized void getPlistFromClient(final int key) {
            Log.d(TAG, "getPlistFromClient() called with: " + "key = [" + key + "] isRelease " + released);
            if (released) return;
            pListIdle = false;
            pListKey = key;
            mHandler.removeCallbacks(folderTimeout);
            mHandler.removeCallbacks(pListTimeout);
            mHandler.postDelayed(pListTimeout, 5000);
            protocol.requestPList(key & 0xFFFF, (key >> 16) & 0xFFFF, new Messages.PListCallback() {
                @Override
                public void onResult(List<Messages.PListItem> itemList) {
                    // A null list leaves the request marked busy, so the timeout resends it.
                    if (itemList != null) {
                        pListIdle = true;
                        // A reply can arrive after release or after a folder request has emptied
                        // this queue. In that case the result is dropped and the chain stops.
                        if (pListCallbacks.size() == 0) return;
                        OnPListEntryReadyListener listener = pListCallbacks.get(key);
                        if (listener != null) {
                            ArrayList<PListEntry> list = new ArrayList<PListEntry>();
                            for (Messages.PListItem item : itemList) {
                                list.add(toPListEntry(item));
                            }
                            listener.onReady(list);
                        }
                        // Remove the served key before dispatching, so keyAt(0) then points at
                        // another pending request. If the order were swapped, the same page would
                        // be fetched forever.
                        pListCallbacks.remove(key);
                        dispatchPList();
                    }
                }
            });
        }

        /**
         * Mirrors the page fetch with the roles of the two queues and timeouts swapped.
         */
        private synchronized void getRemoteMusicFoldersFromClient(final int key) {
            Log.d(TAG, "getRemoteMusicFoldersFromClient() called with: " + "key = [" + key + "] isRelease " + released);
            if (released) return;
            folderIdle = false;
            folderKey = key;
            mHandler.removeCallbacks(pListTimeout);
            mHandler.removeCallbacks(folderTimeout);
            mHandler.postDelayed(folderTimeout, 5000);
            protocol.requestRemoteFolders(key & 0xFFFF, (key >> 16) & 0xFFFF, new Messages.RemoteFoldersCallback() {
                @Override
                public void onResult(List<Messages.RemoteFolderInfo> foldersInfo) {
                    // A null list leaves the request busy so folderTimeout resends it.
                    if (foldersInfo != null) {
                        folderIdle = true;
                        if (remoteMusicFolderListCallbacks.size() == 0) return;
                        OnRemoteMusicFoldersReadyListener listener = remoteMusicFolderListCallbacks.get(key);
                        if (listener != null) {
                            ArrayList<RemoteMusicFolder> list = new ArrayList<RemoteMusicFolder>();
                            for (Messages.RemoteFolderInfo item : foldersInfo) {
                                list.add(toRemoteFolder(item));
                            }
                            listener.onReady(list);
                        }
                        // Remove the served key before dispatching, so another queued folder
                        // request becomes index 0.
                        remoteMusicFolderListCallbacks.remove(key);
                        dispatchRemoteFolders();
                    }
                }
            });
        }

        /**
         * With an empty play list the manager is ready at once; otherwise the ready signal waits
         * until requestCurrentSong gets a reply.
         */
        public void markReady() {
            musicReady = true;
            if (pListSize == 0) {
                notifyMusicReady();
            }
        }

        public void requestCurrentSong() {
            protocol.requestCurrentSong(new Messages.SongCallback() {
                @Override
                public void onResult(Messages.SongInfo songInfo) {
                    // Each reply replaces currentSong. Lyric flag and index come from the fields
                    // handleMusic stored, not from the reply.
                    currentSong = toMusicEntry(songInfo);
                    currentSong.lyric = hasLyric;
                    currentSong.index = songIndex;
                    if (musicEntryListener != null)
                        musicEntryListener.onChanged(currentSong);
                    notifyMusicReady();
                }
            });
        }

        private void notifyMusicReady() {
            if (notifyPending) {
                Log.v(TAG, "music notifyReady, songNum:" + pListSize);
                notifyPending = false;
                notifyReady();
            }
        }

        private MusicEntry toMusicEntry(Messages.SongInfo songInfo){
            MusicEntry entry = new MusicEntry();
            entry.mimeType = MIME_TYPES[songInfo.mimeIndex];
            entry.name = decodeText(songInfo.name, CHARSETS[songInfo.nameEncoding]);
            entry.title = decodeText(songInfo.title, CHARSETS[songInfo.titleEncoding]);
            entry.artist = decodeText(songInfo.artist, CHARSETS[songInfo.artistEncoding]);
            entry.album = decodeText(songInfo.album, CHARSETS[songInfo.albumEncoding]);
            entry.genre = decodeText(songInfo.genre, CHARSETS[songInfo.genreEncoding]);
            return entry;
        }

        private RemoteMusicFoldersStatus toRemoteFoldersStatus(Messages.RemoteFoldersStatus info) {
            RemoteMusicFoldersStatus status = new RemoteMusicFoldersStatus();
            status.showWay = info.showWay;
            // Keeps the low eight bits, giving a count from 0 to 255.
            status.totalFolderNum = info.totalFolderNum & 0xFF;
            status.contentChangeId = info.contentChangeId;
            status.macAddress = info.macAddress;
            status.scanStatus = info.scanStatus;
            return status;
        }

        private RemoteMusicFolder toRemoteFolder(Messages.RemoteFolderInfo foldersInfo) {
            RemoteMusicFolder folder = new RemoteMusicFolder();
            folder.musicBeginIndex = foldersInfo.beginIndex;
            folder.musicEndIndex = foldersInfo.endIndex;
            folder.name = decodeText(foldersInfo.name, CHARSETS[foldersInfo.nameEncoding]);
            return folder;
        }

        public void requestLyric() {
            protocol.requestLyric(new Messages.LyricCallback() {
                @Override
                public void onResult(int index, byte[] lyric) {
                    // A reply for another song is ignored and the listener stays set for a later
                    // reply.
                    if (lyricListener != null && index == songIndex) {
                        lyricListener.onReady(lyric);
                        lyricListener = null;
                    }
                }
            });
        }

        @Override
        public void select(int index) {
            protocol.selectTrack(index);
        }

        @Override
        public void next() {
            protocol.next();
        }

        @Override
        public void previous() {
            protocol.previous();
        }

        @Override
        public void play() {
            protocol.play();
        }

        @Override
        public void pause() {
            protocol.pause();
        }

        @Override
        public int getCurrentPosition() {
            return songPosition;
        }

        @Override
        public int getDuration() {
            return duration;
        }

        @Override
        public void setLoopMode(int loopMode) {
            protocol.setLoopMode(loopMode);
        }

        @Override
        public void getLyric(OnLyricEntryReadyListener listener) {
            lyricListener = listener;
            requestLyric();
        }

        @Override
        public void setOnMusicEntryChangedListener(OnMusicEntryChangedListener listener) {
            musicEntryListener = listener;
        }

        @Override
        public void setOnMusicUIChangedListener(OnMusicUIChangedListener listener) {
            // eqMode is shared with the global listener, so setting a music listener also makes
            // the next poll report EQ through onEQChanged.
            eqMode = -1;
            loopMode = -1;
            musicState = -1;
            musicUI = listener;
        }
    }

    private class RecordManagerImpl implements IRecordManager {
        @Override
        public void recStart() {
            protocol.recordStart();
        }

        @Override
        public void recPause() {
            protocol.recordPause();
        }

        @Override
        public void recStop() {
            protocol.recordStop();
        }

        @Override
        public void setOnRecordUIChangedListener(OnRecordUIChangedListener listener) {
            // Reset to -1 so the next record status reports both time and state to the new
            // listener.
            recordHour = -1;
            recordMinute = -1;
            recordSecond = -1;
            recordState = -1;
            recordUIL = listener;
        }
    }

    private class USoundManagerImpl implements IUSoundManager {
        @Override
        public void next() {
            protocol.next();
        }

        @Override
        public void previous() {
            protocol.previous();
        }

        @Override
        public void play() {
            protocol.play();
        }

        @Override
        public void pause() {
            protocol.pause();
        }

        @Override
        public void setOnUSoundUIChangedListener(OnUSoundUIChangedListener listener) {
            // Reset so the next USB sound status is reported to the new listener.
            uSoundState = -1;
            uSoundUIListener = listener;
        }
    }

    /**
     * AlarmManager ui listener
     */
    private OnAlarmUIChangedListener mAlarmUIListener = null;

    private int alarmState;

    private void handleUSound(Messages.USoundStatus uSoundStatus) {
        if (uSoundStatus == null) return;
        int newUSoundState;
        // Device state 1 maps to 1, and every other state maps to 0.
        if (uSoundStatus.state == 1) {
            newUSoundState = 1;
        } else {
            newUSoundState = 0;
        }

        if (uSoundState != newUSoundState) {
            uSoundState = newUSoundState;
            if (uSoundUIListener != null) {
                uSoundUIListener.onStateChanged(uSoundState);
            }
        }

    }

    private OnUSoundUIChangedListener uSoundUIListener = null;
    private int uSoundState;
}
