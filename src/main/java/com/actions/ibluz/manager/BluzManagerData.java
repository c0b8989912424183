/*
 * Groups the constants, plain data holders and listener interfaces of a device manager API. Nested
 * classes of int or byte constants name modes, states, options and feature flags, and many groups
 * reserve -1 for UNKNOWN. Small entry classes carry alarm, ring, radio, music, playlist and folder
 * records, and the listener interfaces hand those records or single values back to callers. None
 * of these types holds shared static state. Only AlarmEntry travels through an Android Parcel,
 * while PListEntry, RemoteMusicFolder and RemoteMusicFoldersStatus are Serializable.
 */
package com.actions.ibluz.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Acts only as a namespace: it declares no fields or methods of its own, just the nested types
 * below.
 */
public class BluzManagerData {

    /**
     * 文件所属模式定义
     */
    public static class FuncMode {

        /**
         * FuncMode values are neither contiguous nor in numeric order: after RADIO = 4 come USOUND
         * = 5, ALARM = 8, URECORD = 9, CRECORD = 10, CARDREC = 13, CHARGE = 16 and UHOSTREC = 21.
         * A mode therefore can't serve as an index into a dense array and must be compared against
         * the named constants.
         */
        public static final int A2DP = 0;
        public static final int CARD = 1;
        public static final int USB = 2;
        public static final int LINEIN = 3;
        public static final int RADIO = 4;
        public static final int ALARM = 8;
        public static final int URECORD = 9;
        public static final int CRECORD = 10;
        public static final int CHARGE = 16;
        public static final int CARDREC = 13;
        public static final int UHOSTREC = 21;
        public static final int USOUND = 5;
        public static final int UNKNOWN = -1;
    }

    /**
     * 播放状态定义
     */
    public static class PlayState {

        /**
         * PlayState starts at 1, so 0 matches no state here. USoundPlayState below uses 0 for
         * PAUSED and 1 for PLAYING, so the two groups can't be compared value for value; PAUSED is
         * 2 here but 0 there.
         */
        public static final int PLAYING = 1;
        public static final int PAUSED = 2;
        public static final int WAITING = 3;
        public static final int UNKNOWN = -1;
    }

    /**
     * 模式定义
     */
    public static class LoopMode {

        /**
         * No loop mode has the value 2: SHUFFLE jumps to 3.
         */
        public static final int ALL = 0;
        public static final int SINGLE = 1;
        public static final int SHUFFLE = 3;
        public static final int UNKNOWN = -1;
    }

    /**
     * EQ模式定义
     */
    public static class EQMode {

        public static final int NORMAL = 0;
        public static final int JAZZ = 1;
        public static final int POP = 2;
        public static final int CLASSIC = 3;
        public static final int SOFT = 4;
        public static final int DBB = 5;
        public static final int ROCK = 6;
        public static final int USER = 7;
        public static final int UNKNOWN = -1;
    }

    /**
     * DAE模式定义
     */
    public static class DAEMode {

        public static final int NONE = 0;
        public static final int EQ = 1;
        public static final int DAE = 2;
        public static final int UNKNOWN = -1;
    }

    /**
     * USBSound 播放状态定义
     */
    public static class USoundPlayState {

        public static final int PAUSED = 0;
        public static final int PLAYING = 1;
        public static final int UNKNOWN = -1;
    }

    /**
     * DAE选项定义
     */
    public static class DAEOption {

        /**
         * Each option except NONE and UNKNOWN is a single bit of one byte: VBASS is -128, the top
         * bit 0x80 in two's complement, then TREBLE 0x40, PEQ 0x08, MDRC 0x04, DAE_ENHANCEMENT
         * 0x02 and DAE_WEEKEN 0x01. For example, VBASS and PEQ set together give (byte) 0x88,
         * which is -120.
         */
        public static final byte VBASS = -128;
        public static final byte TREBLE = 64;
        public static final byte PEQ = 8;
        public static final byte MDRC = 4;
        public static final byte DAE_ENHANCEMENT = 2;
        public static final byte DAE_WEEKEN = 1;
        public static final byte NONE = 0;
        /**
         * As a byte, -1 is 0xFF, with every bit set.
         */
        public static final byte UNKNOWN = -1;
    }

    /**
     * 录音机状态定义
     */
    public static class RECStatus {

        public static final int PLAY = 0;
        public static final int PAUSE = 1;
        public static final int STOP = 2;
        public static final int UNKNOWN = -1;
    }

    /**
     * 铃声源定义
     */
    public static class RingSource {

        /**
         * Sources run 0 to 7 with no gaps. SOURCE_COUNT = 8 is the number of sources, one past the
         * last valid value, so adding a source means raising it too.
         */
        public static final int UHOST = 0;
        public static final int CARD = 1;
        public static final int FM = 2;
        public static final int INTERNAL = 3;
        public static final int EXTERNAL1 = 4;
        public static final int EXTERNAL2 = 5;
        public static final int EXTERNAL3 = 6;
        public static final int EXTERNAL4 = 7;
        public static final int SOURCE_COUNT = 8;
    }

    /**
     * 电池状态定义
     */
    public static class BatteryState {

        public static final int DISCHARGING = 0;
        public static final int CHARGING = 1;
        public static final int FULL = 2;
        public static final int NOBATTERY = 3;
        public static final int UNKNOWN = -1;
    }

    /**
     * 开关定义
     */
    public static class SwitchState {

        public static final int OFF = 0;
        public static final int ON = 1;
        public static final int UNKNOWN = -1;
    }

    /**
     * 频段定义
     */
    public static class RadioBand {

        public static final int CHINA_USA = 0;
        public static final int JAPAN = 1;
        public static final int EUROPE = 2;
        public static final int USER = 3;
        public static final int UNKNOWN = -1;
    }

    /**
     * 特征码定义
     */
    public static class FeatureFlag {
        /**
         * Feature flags are small consecutive ints from 0 to 17 with 15 skipped, not single-bit
         * masks like DAEOption. For instance REC_MIC is 7, not 1 << 7.
         */
        public static final int A2DP = 0; // 蓝牙功能
        public static final int SDCARD = 1; // SD卡功能
        public static final int UHOST = 2; // U盘功能
        public static final int REC_PLAYBACK = 3; // 录音回放功能
        public static final int FOLDER = 4; // 按文件夹浏览功能
        public static final int FMRADIO = 5; // 收音机功能
        public static final int LINEIN = 6; // Line In功能
        public static final int REC_MIC = 7; // MIC录音功能
        public static final int REC_FM = 8; // FM录音功能
        public static final int REC_AUX = 9; // AUX录音功能
        public static final int ALARM = 10; // 闹钟功能
        public static final int RING_BUILDIN = 11; // 内置铃声
        public static final int RING_FOLDER = 12; // 按文件夹设定铃声
        public static final int RING_PLAYLIST = 13; // 按播放队列设定铃声
        public static final int RING_FM = 14; // 按FM频率设定铃声
        public static final int USBSOUND = 16; // USBSound功能
        public static final int OTA = 17; // OTA功能
    }

    /**
     * 应用程序状态定义
     */
    public static class AppStatus {
        public static final int UNLINK = 0; // 未连接
        public static final int BUSY = 1; // 忙碌
        public static final int FRONTGROUND = 2; // 前台
        public static final int BACKGROUND = 3; // 后台
    }

    /**
     * 命令类型定义
     */
    public static class CommandType {

        /**
         * Command types start at 1; no type uses 0.
         */
        public static final int APP = 1;
        public static final int CTL = 2;
        public static final int QUE = 3;
        public static final int SET = 4;
        public static final int ANS = 5;
    }

    /**
     * 传输模式定义
     */
    public static class TransferMode {

        public static final int NORMAL = 0;
        public static final int SECURITY = 1;
    }

    /**
     * 闹钟项定义
     */
    public static class AlarmEntry implements Parcelable {

        /**
         * A new entry, including one from the no-argument constructor, starts with state true
         * until the Parcel constructor overwrites it.
         */
        public boolean state = true;
        public int index;
        public String title;
        public int hour;
        public int minute;
        /**
         * Holds seven flags. Android's Parcel.readBooleanArray throws when the stored length
         * differs from the target array's length, so the writer and the reader must both keep this
         * array at length 7.
         */
        public boolean[] repeat = new boolean[7];
        public int ringType;
        public int ringId;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(state).append(":");
            sb.append(index).append(":");
            sb.append(title).append(":");
            sb.append(hour).append(":");
            sb.append(minute).append(":");
            sb.append(repeat).append(":");
            sb.append(ringType).append(":");
            sb.append(ringId);
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }

            if (!(o instanceof AlarmEntry)) {
                return false;
            }

            // Equality rests on index alone. Two entries with index 3 but different times or
            // titles are equal, so a HashSet holding one will not add the other, and List.remove
            // of either removes the first with index 3.
            return (index == ((AlarmEntry) o).index);
        }

        @Override
        public int hashCode() {
            // Hashes the index alone, the one field equals compares.
            return index;
        }

        @Override
        public int describeContents() {
            // 0 declares that the parcel carries no file descriptors.
            return 0;
        }

        private AlarmEntry(Parcel source) {
            // state was written as a one-element boolean array, so it must be read back the same
            // way. Reading it with readInt would shift every later field.
            boolean[] d = new boolean[1];
            source.readBooleanArray(d);
            state = d[0];
            // Reads must follow the exact write order: state array, index, title, hour, minute,
            // repeat, ringType, ringId. Most fields are ints, so a swapped pair, such as hour and
            // minute, would be misread without any error.
            index = source.readInt();
            title = source.readString();
            hour = source.readInt();
            minute = source.readInt();
            // Fills the existing seven-element repeat array in place. The field initializer has
            // already run before this constructor body, so the array exists.
            source.readBooleanArray(repeat);
            ringType = source.readInt();
            ringId = source.readInt();
        }

        /**
         * Leaves index, hour, minute, ringType and ringId at 0, title null and all seven repeat
         * flags false.
         */
        public AlarmEntry() {
        }

        /**
         * Rebuilds entries written by writeToParcel; both create methods delegate to the helpers
         * fromParcel and newEntryArray.
         */
        public static final Parcelable.Creator<AlarmEntry> CREATOR =
                new Parcelable.Creator<AlarmEntry>() {

                    // Each call consumes one entry's fields from the parcel's current position and
                    // leaves it just past ringId.
                    public AlarmEntry fromParcel(Parcel source) {
                        return new AlarmEntry(source);
                    }

                    public AlarmEntry[] newEntryArray(int size) {
                        return new AlarmEntry[size];
                    }

                    @Override
                    public AlarmEntry[] newArray(int size) {
                        return newEntryArray(size);
                    }

                    @Override
                    public AlarmEntry createFromParcel(Parcel source) {
                        return fromParcel(source);
                    }
                };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Wraps state in a one-element array to match the read in the Parcel constructor.
            dest.writeBooleanArray(new boolean[] {
                state
            });
            dest.writeInt(index);
            // A null title is written as a null marker, and readString returns null for it, so a
            // null title survives the round trip.
            dest.writeString(title);
            dest.writeInt(hour);
            dest.writeInt(minute);
            dest.writeBooleanArray(repeat);
            dest.writeInt(ringType);
            dest.writeInt(ringId);
        }
    }

    /**
     * 铃声项定义
     */
    public static class RingEntry {

        public int source;
        public int id;
        public String name;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // id is not printed, so two entries that differ only in id give the same string.
            sb.append(source).append(":");
            sb.append(name);
            return sb.toString();
        }
    }

    /**
     * 收音项定义
     */
    public static class RadioEntry {

        public int channel;
        public String name;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(channel).append(":");
            sb.append(name);
            return sb.toString();
        }
    }

    /**
     * 音乐项定义
     */
    public static class MusicEntry {

        public String mimeType;
        public String name;
        public String title;
        public String artist;
        public String album;
        public String genre;
        public boolean lyric;
        public int index;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(mimeType).append(":");
            sb.append(name).append(":");
            sb.append(title).append(":");
            sb.append(artist).append(":");
            sb.append(album).append(":");
            sb.append(genre).append(":");
            sb.append(lyric).append(":");
            sb.append(index);
            return sb.toString();
        }
    }

    /**
     * 播放队列项定义
     */
    public static class PListEntry implements java.io.Serializable {

        /**
         * Carries the same text fields as MusicEntry but has no lyric flag, puts index first in
         * its string, and can be Java-serialized.
         */
        public int index;
        public String mimeType;
        public String name;
        public String title;
        public String artist;
        public String album;
        public String genre;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(index).append(":");
            sb.append(mimeType).append(":");
            sb.append(name).append(":");
            sb.append(title).append(":");
            sb.append(artist).append(":");
            sb.append(album).append(":");
            sb.append(genre);
            return sb.toString();
        }
    }

    /**
     * Holds a folder name and two music indexes. Nothing in this class constrains their order or
     * range.
     */
    public static class RemoteMusicFolder implements java.io.Serializable {
        public int musicBeginIndex;
        public int musicEndIndex;
        public String name;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(musicBeginIndex).append(":");
            sb.append(musicEndIndex).append(":");
            sb.append(name);
            return sb.toString();
        }
    }

    public static class RemoteMusicFoldersStatus implements java.io.Serializable {
        /**
         * The showWay field takes one of these values, and scanStatus takes a ScanStatus value.
         */
        public static class ShowWay {
            public static final int PLIST_VIEW = 0;
            public static final int MUSIC_FOLDERS_VIEW = 1;
        }

        public static class ScanStatus {
            public static final int SCANNING = 0;
            public static final int SCANEND = 1;
        }

        public static class ErrorCode {
            /**
             * The only error code defined here.
             */
            public static final int UNSUPPORTED_FIRMWARE = -1;
        }

        public int showWay;
        public int totalFolderNum;
        public int contentChangeId;
        public String macAddress;
        public int scanStatus;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(" showWay :").append(showWay);
            sb.append(" totalFolderNum :").append(totalFolderNum);
            sb.append(" contentChangeId :").append(contentChangeId);
            // With showWay 1, totalFolderNum 4, contentChangeId 7, a null macAddress and
            // scanStatus 1, the result is " showWay :1 totalFolderNum :4 contentChangeId :7
            // macAddress [null ] scanStatus :1", because StringBuilder appends a null String as
            // "null".
            sb.append(" macAddress [").append(macAddress);
            sb.append(" ] scanStatus :").append(scanStatus);
            return sb.toString();
        }
    }

    /**
     * 文件夹项定义
     */
    public static class FolderEntry {

        public int value;
        public int modeCommand;
        public String name;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // modeCommand is not printed, only value and name.
            sb.append(value).append(":");
            sb.append(name);
            return sb.toString();
        }
    }

    /**
     * 延时闹钟就绪监听器
     */
    public static interface OnSnoozeMessageReadyListener {
        public void onReady(int hour, int minute, int type);
    }

    /**
     * 自定义数据就绪监听器
     */
    public static interface OnCustomDataListener {
        public void onReady(byte data[]);
    }

    /**
     * 自定义命令就绪监听器
     */
    public static interface OnCustomCommandListener {
        public void onReady(int domain, int command, int value, byte data[]);
    }

    /**
     * 状态回调监听器
     */
    public static interface CallbackListener {
        public void onReceive(int value);

        public void onPositive();

        public void onNegative();
    }

    /**
     * 消息监听器
     */
    public static interface OnMessageListener {
        /**
         * Supplies a CallbackListener alongside the dialog id and timeout. Its onReceive,
         * onPositive and onNegative methods carry the dialog's outcome.
         */
        public void onDialog(int id, int timeout, CallbackListener listener);

        public void onCancel();

        public void onToast(int id);
    }

    /**
     * 热插拔状态变更监听器
     */
    public static interface OnHotplugChangedListener {
        public void onCardChanged(boolean plugged);

        public void onUhostChanged(boolean plugged);

        public void onLineinChanged(boolean plugged);

        public void onUSBSoundChanged(boolean plugged);

        public void onAntennaChanged(boolean plugged);
    }

    /**
     * USound UI状态变更监听器
     */
    public static interface OnUSoundUIChangedListener {
        public void onStateChanged(int state);
    }

    /**
     * Aux UI状态变更监听器
     */
    public static interface OnAuxUIChangedListener {
        public void onStateChanged(int state);
    }

    /**
     * 闹钟 UI状态变更监听器
     */
    public static interface OnAlarmUIChangedListener {
        public void onStateChanged(int state);
    }

    public static interface OnRemoteMusicFoldersReadyListener {
        public void onReady(List<RemoteMusicFolder> folders);
    }

    public static interface OnRemoteMusicFoldersStatusListener {
        public void onSuccess(RemoteMusicFoldersStatus status);

        public void onFail(int reason);
    }

    public static interface OnPListEntryReadyListener {
        public void onReady(List<PListEntry> plist);
    }

    /**
     * 歌词就绪监听器
     */
    public static interface OnLyricEntryReadyListener {
        /**
         * 歌词准备时调用
         */
        public void onReady(byte data[]);
    }

    /**
     * 数据就绪监听器
     */
    public static interface OnManagerReadyListener {
        /**
         * 管理器准备时调用
         */
        public void onReady();
    }

    /**
     * 模式变更监听器
     */
    public static interface OnModeChangedListener {
        public void onChanged(int mode);
    }

    /**
     * 音量变更监听器
     */
    public static interface OnVolumeChangedListener {
        public void onChanged(int volume, boolean isMax);
    }

    /**
     * 电池变更监听器
     */
    public static interface OnBatteryChangedListener {
        public void onChanged(int level, boolean charging);
    }

    /**
     * DAE变更监听器
     */
    public static interface OnDAEChangedListener {
        /**
         * The option arrives as a byte, the same width as the DAEOption constants, while the mode
         * arrives as an int.
         */
        public void onDAEOptionChanged(byte option);

        public void onDAEModeChanged(int mode);
    }

    /**
     * 全局UI变更监听器
     */
    public static interface OnGlobalUIChangedListener {
        /**
         * The battery, mode and volume callbacks take the same parameters as
         * OnBatteryChangedListener, OnModeChangedListener and OnVolumeChangedListener. One
         * implementation of this interface can therefore receive all of them, plus EQ changes.
         */
        void onBatteryChanged(int level, boolean charging);

        void onModeChanged(int mode);

        void onVolumeChanged(int volume, boolean isMax);

        void onEQChanged(int mode);
    }

    /**
     * 收音机UI变更监听器
     */
    public static interface OnRadioUIChangedListener {
        public void onStateChanged(int state);

        public void onChannelChanged(int channel);

        public void onBandChanged(int band);
    }

    /**
     * 收音机扫台变更监听器
     */
    public static interface OnScanCompletionListener {
        /**
         * Delivers the whole scan result at once as a list of RadioEntry, each holding an int
         * channel and a name.
         */
        public void onCompletion(List<RadioEntry> list);
    }

    /**
     * 录音UI变更监听器
     */
    public static interface OnRecordUIChangedListener {
        public void onStateChanged(int state);

        /**
         * Recording time arrives already split into hour, minute and second ints.
         */
        public void onRecordTimeChanged(int hour, int minute, int second);
    }

    /**
     * 音乐UI变更监听器
     */
    public static interface OnMusicUIChangedListener {
        public void onStateChanged(int state);

        public void onLoopChanged(int mode);
    }

    /**
     * 音乐变更监听器
     */
    public static interface OnMusicEntryChangedListener {
        /**
         * Passes the complete MusicEntry record rather than single changed fields.
         */
        public void onChanged(MusicEntry entry);
    }

}
