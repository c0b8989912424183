/*
 * Encodes and decodes the speaker's framed messages and carries them over an IBluzIO. Client
 * methods turn each call into a frame through send, or through request, which also queues a
 * decoder under the answer key. write emits that frame either as binary or as one hex line. A
 * reader thread runs readLoop, readFrame, Frame and then dispatch, which routes each frame to the
 * transfer-mode switch, the feature-ready callback, the custom data callback, the oldest waiting
 * request, or the custom command callback. Callers and the reader share the pending map and the
 * volatile ascii flag, and answers are matched first-in, first-out for each key, so the speaker
 * must answer same-func requests in the order they were sent.
 */
package com.actions.ibluz.manager;

import android.util.Log;

import com.actions.ibluz.factory.IBluzIO;
import com.actions.ibluz.manager.BluzManagerData.CommandType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import merge.HexDump;
import merge.OtaPacket;

/**
 * The speaker protocol. Every message is one OtaPacket frame whose key is
 * BluzManager.buildKey(CommandType, func): a request is QUE and its answer ANS with the same func,
 * a command is SET (with arguments) or CTL. Numbers are little-endian. A text is its encoding
 * index into BluzManager's CHARSETS (1), its length (2) and its bytes; alarm titles are UTF-8.
 *
 * <p>Answers (QUE func: answer's arg1, arg2 and payload):
 * <ul>
 * <li>FEATURE: arg1 the low half of the feature mask, arg2 the high half.</li>
 * <li>STATUS: arg1 the blocks that follow the global block (BLOCK_*). Global (22): mode, volume,
 * volumeMute, maxVolume, batteryLevel, batteryCharging, eqMode, daeMode, daeOption, cardState,
 * uhostState, lineinState, usbSoundState, antennaState, musicReady, alarmState, contentChanged,
 * dialogType (1 each), dialogTimeout (2), dialogText (2). Music (16): playState, loopMode,
 * hasLyric, reserved (1 each), songIndex (2), pListSize (2), position (4), duration (4). Radio (8):
 * band, playing, scanning, reserved (1 each), channel (4). Aux (4): state, 3 reserved. Record (4):
 * state, hour, minute, second. USound (4): state, 3 reserved.</li>
 * <li>FOLDERS and RING_FOLDERS: arg1 the count; each folder: value (2), name text.</li>
 * <li>RADIO_CHANNELS: arg1 the count; each: channel (4).</li>
 * <li>ALARMS: arg1 the count; each alarm: index, state, hour, minute, repeatBits, ringType (1
 * each), ringId (4), title text.</li>
 * <li>RINGS: arg1 the count; each: source (1), name text.</li>
 * <li>SNOOZE: time, count, overtime (2 each).</li>
 * <li>PLIST (request arg1 index, arg2 count): arg1 the count; each: index (2), mimeIndex (1),
 * name, title, artist, album and genre texts.</li>
 * <li>REMOTE_FOLDERS_STATUS: showWay, totalFolderNum, scanStatus, reserved (1 each),
 * contentChangeId (4), MAC address (6).</li>
 * <li>REMOTE_FOLDERS (request arg1 index, arg2 count): arg1 the count; each: beginIndex (2),
 * endIndex (2), name text.</li>
 * <li>SONG: mimeIndex (1), name, title, artist, album and genre texts.</li>
 * <li>LYRIC: arg1 the song index, payload the lyric.</li>
 * </ul>
 * <p>Commands: SET MODE, VOLUME, EQ_MODE, TRACK, LOOP_MODE, CHANNEL, BAND and TRANSFER_MODE (1
 * ASCII, 0 binary) take arg1; EQ_PARAM a signed byte a band; DAE arg1 the type, arg2 the value and a
 * signed byte an item; SYSTEM_TIME yearLow, yearHigh, month, day, hour, minute, second; ALARM arg1
 * the index, arg2 the state and an alarm; REMOVE_ALARM arg1 the index (-1 all); SNOOZE as its
 * answer; PLIST two bytes a song; CUSTOM_DATA the data both ways. CTL commands carry nothing but
 * DIALOG_CHOICE and DIALOG_TIMEOUT, whose arg1 is the reply.
 */
public class Protocol {

    /**
     * CTL codes use 0 to 9 and 50 to 55, SET codes 120 to 135 and QUE codes 140 to 152; no range
     * overlaps another, so a func alone tells which command it is.
     */
    public static final int CTL_PLAY = 0;
    public static final int CTL_PAUSE = 1;
    public static final int CTL_NEXT = 2;
    public static final int CTL_PREVIOUS = 3;
    public static final int CTL_MUTE = 4;
    public static final int CTL_RADIO_MUTE = 5;
    public static final int CTL_SCAN = 6;
    public static final int CTL_CANCEL_SCAN = 7;
    public static final int CTL_AUX_MUTE = 8;
    public static final int CTL_ALARM_SNOOZE = 9;
    public static final int CTL_ALARM_OFF = 50;
    public static final int CTL_RECORD_START = 51;
    public static final int CTL_RECORD_PAUSE = 52;
    public static final int CTL_RECORD_STOP = 53;
    public static final int CTL_DIALOG_CHOICE = 54;
    public static final int CTL_DIALOG_TIMEOUT = 55;

    public static final int SET_MODE = 120;
    public static final int SET_VOLUME = 121;
    public static final int SET_EQ_MODE = 122;
    public static final int SET_EQ_PARAM = 123;
    public static final int SET_DAE = 124;
    public static final int SET_SYSTEM_TIME = 125;
    public static final int SET_TRANSFER_MODE = 126;
    public static final int SET_CUSTOM_DATA = 127;
    public static final int SET_CHANNEL = 128;
    public static final int SET_BAND = 129;
    public static final int SET_ALARM = 130;
    public static final int SET_REMOVE_ALARM = 131;
    public static final int SET_SNOOZE = 132;
    public static final int SET_PLIST = 133;
    public static final int SET_TRACK = 134;
    public static final int SET_LOOP_MODE = 135;

    public static final int QUE_FEATURE = 140;
    public static final int QUE_STATUS = 141;
    public static final int QUE_FOLDERS = 142;
    public static final int QUE_RADIO_CHANNELS = 143;
    public static final int QUE_RING_FOLDERS = 144;
    public static final int QUE_ALARMS = 145;
    public static final int QUE_RINGS = 146;
    public static final int QUE_SNOOZE = 147;
    public static final int QUE_PLIST = 148;
    public static final int QUE_REMOTE_FOLDERS_STATUS = 149;
    public static final int QUE_REMOTE_FOLDERS = 150;
    public static final int QUE_SONG = 151;
    public static final int QUE_LYRIC = 152;

    /**
     * Each block flag is its own bit, so the STATUS answer's arg1 is a mask. requestStatus reads
     * the flagged blocks in bit order, so with arg1 = 5 the music block comes first and the aux
     * block next.
     */
    public static final int BLOCK_MUSIC = 1;
    public static final int BLOCK_RADIO = 2;
    public static final int BLOCK_AUX = 4;
    public static final int BLOCK_RECORD = 8;
    public static final int BLOCK_USOUND = 16;

    private static final String TAG = "Protocol";

    /**
     * Callback interfaces and decoded answer types. Texts stay as raw bytes next to their encoding
     * index and are decoded elsewhere.
     */
    public static class Messages {

        /**
         * dispatch passes the frame's full key as cmd, not the bare func.
         */
        public interface CustomCommandCallback {
            void onResult(int cmd, int arg1, int arg2, byte[] data);
        }

        /**
         * Receives the payload of each SET CUSTOM_DATA frame the speaker sends.
         */
        public interface CustomDataCallback {
            void onResult(byte[] data);
        }

        /**
         * Like every request callback, this one gets null instead of a list when the answer's
         * payload is too short to decode.
         */
        public interface FolderListCallback {
            void onResult(List<FolderInfo> itemList);
        }

        /**
         * A block whose flag is clear arrives as null. If decoding fails, all six arguments are
         * null, the global status included.
         */
        public interface StatusCallback {
            void onResult(GlobalStatus globalStatus, MusicStatus musicStatus, RadioStatus radioStatus,
                          AuxStatus auxStatus, RecordStatus recordStatus, USoundStatus uSoundStatus);
        }

        public interface RadioChannelsCallback {
            void onResult(List<RadioChannelInfo> channels);
        }

        public interface AlarmListCallback {
            void onResult(List<AlarmInfo> alarms);
        }

        public interface RingListCallback {
            void onResult(List<RingInfo> rings);
        }

        public interface SnoozeCallback {
            void onResult(SnoozeParam snoozeParam);
        }

        public interface PListCallback {
            void onResult(List<PListItem> itemList);
        }

        public interface RemoteFoldersStatusCallback {
            void onResult(RemoteFoldersStatus status);
        }

        public interface RemoteFoldersCallback {
            void onResult(List<RemoteFolderInfo> foldersInfo);
        }

        public interface SongCallback {
            void onResult(SongInfo songInfo);
        }

        /**
         * index is the answer's arg1, and lyric is the whole payload after the header.
         */
        public interface LyricCallback {
            void onResult(int index, byte[] lyric);
        }

        /**
         * value is an unsigned 16-bit number; encoding indexes the charset of nameBytes.
         */
        public static class FolderInfo {
            public int value;
            public int encoding;
            public byte[] nameBytes;
        }

        /**
         * The year goes as two bytes, low byte first; a year value of 300 would be sent as yearLow
         * 44 and yearHigh 1.
         */
        public static class SystemTime {
            public byte yearLow;
            public byte yearHigh;
            public byte month;
            public byte day;
            public byte hour;
            public byte minute;
            public byte second;
        }

        /**
         * toBytes keeps only the low 8 bits of each code, so 200 goes out as -56 and -3 stays -3.
         */
        public static class EqParam {
            public final int[] codes;

            public EqParam(int[] codes) {
                this.codes = codes;
            }
        }

        /**
         * The one-argument form sends value 0 and no item bytes.
         */
        public static class DaeParam {
            public final int type;
            public final int value;
            public final int[] items;

            public DaeParam(int type) {
                this(type, 0);
            }

            public DaeParam(int type, int value) {
                this(type, value, new int[0]);
            }

            public DaeParam(int type, int value, int[] items) {
                this.type = type;
                this.value = value;
                this.items = items;
            }
        }

        /**
         * Each field is an unsigned byte from 0 to 255, except daeOption, which stays a signed
         * byte, and dialogTimeout and dialogText, which are unsigned 16-bit values.
         */
        public static class GlobalStatus {
            public int mode;
            public int volume;
            public int volumeMute;
            public int maxVolume;
            public int batteryLevel;
            public int batteryCharging;
            public int eqMode;
            public int daeMode;
            public byte daeOption;
            public int cardState;
            public int uhostState;
            public int lineinState;
            public int usbSoundState;
            public int antennaState;
            public int musicReady;
            public int alarmState;
            public int contentChanged;
            public int dialogType;
            public int dialogTimeout;
            public int dialogText;
        }

        /**
         * songIndex and pListSize are unsigned 16-bit values; position and duration are signed
         * 32-bit reads.
         */
        public static class MusicStatus {
            public int playState;
            public int loopMode;
            public int hasLyric;
            public int songIndex;
            public int pListSize;
            public int position;
            public int duration;
        }

        /**
         * channel is a 32-bit value; the one-byte fields are unsigned.
         */
        public static class RadioStatus {
            public int band;
            public int playing;
            public int scanning;
            public int channel;
        }

        public static class AuxStatus {
            public int state;
        }

        public static class RecordStatus {
            public int state;
            public int hour;
            public int minute;
            public int second;
        }

        public static class USoundStatus {
            public int state;
        }

        public static class RadioChannelInfo {
            public int channel;
        }

        /**
         * On read, the title's encoding byte is skipped, and setAlarm always writes a fixed 3
         * there, so title carries no encoding of its own.
         */
        public static class AlarmInfo {
            public int index;
            public int state;
            public int hour;
            public int minute;
            public int repeatBits;
            public int ringType;
            public int ringId;
            public byte[] title;
        }

        public static class RingInfo {
            public int source;
            public int nameEncoding;
            public byte[] name;
        }

        /**
         * Each field is read as unsigned 16 bits and sent as a short, so a value above 65535 keeps
         * only its low 16 bits on the wire.
         */
        public static class SnoozeParam {
            public final int time;
            public final int count;
            public final int overtime;

            public SnoozeParam(int time, int count, int overtime) {
                this.time = time;
                this.count = count;
                this.overtime = overtime;
            }
        }

        /**
         * Each of the five texts carries its own encoding index; index is an unsigned 16-bit value
         * that appears only in PLIST answers.
         */
        public static class PListItem {
            public int index;
            public int mimeIndex;
            public int nameEncoding;
            public byte[] name;
            public int titleEncoding;
            public byte[] title;
            public int artistEncoding;
            public byte[] artist;
            public int albumEncoding;
            public byte[] album;
            public int genreEncoding;
            public byte[] genre;
        }

        /**
         * The SONG answer has no index field, so index stays 0 for this subclass.
         */
        public static class SongInfo extends PListItem {
        }

        /**
         * totalFolderNum stays a signed byte, so 200 reads as -56. macAddress joins the six bytes
         * with colons in wire order.
         */
        public static class RemoteFoldersStatus {
            public int showWay;
            public byte totalFolderNum;
            public int scanStatus;
            public int contentChangeId;
            public String macAddress;
        }

        public static class RemoteFolderInfo {
            public int beginIndex;
            public int endIndex;
            public int nameEncoding;
            public byte[] name;
        }
    }

    /**
     * Writes requests and commands to the speaker and reads its frames on a reader thread, where
     * every callback runs. Frames are binary, or in ASCII mode the hex text of their bytes, one
     * frame a line; a reader tells them apart by the first byte, as no head byte is a hex digit.
     */
    public static class Client {

        /**
         * Both streams come from here; release closes them through this object.
         */
        private final IBluzIO io;
        /**
         * A single wrapper, so readUnsignedByte and readFully in readFrame share one buffered
         * position.
         */
        private final DataInputStream input;
        private final Thread reader;
        /**
         * Maps each ANS key to the decoders waiting on it, oldest first. It is locked on itself
         * because callers add entries and the reader thread removes them.
         */
        private final Map<Integer, ArrayDeque<Consumer<Frame>>> pending = new HashMap<>();
        /**
         * Written by setTransferMode on the caller's thread and by dispatch on the reader thread;
         * write reads it once for each frame.
         */
        private volatile boolean ascii;
        /**
         * Cleared by release so that the IOException ending readLoop afterwards is not logged.
         */
        private volatile boolean running = true;
        /**
         * Receives every ANS FEATURE frame while it is set, not just the first one.
         */
        private volatile Messages.CustomCommandCallback readyCallback;
        private volatile Messages.CustomCommandCallback customCommandCallback;
        private volatile Messages.CustomDataCallback customDataCallback;

        /**
         * The reader starts at once. A frame that arrives before any callback is set, and that no
         * request waits for, is dropped by dispatch.
         */
        public Client(IBluzIO io) {
            this.io = io;
            input = new DataInputStream(io.getInputStream());
            reader = new Thread(this::readLoop, "Protocol.Client");
            reader.start();
        }

        /**
         * Requests still waiting in pending are never answered, so their callbacks never run.
         */
        public void release() {
            running = false;
            reader.interrupt();
            try {
                io.getInputStream().close();
                io.getOutputStream().close();
            } catch (IOException e) {
                Log.w(TAG, "release: " + e);
            }
        }

        /**
         * The command is written before the flag flips, so the speaker gets the switch in the
         * format it still expects, and every later frame uses the new one.
         */
        public void setTransferMode(boolean ascii) {
            send(CommandType.SET, SET_TRANSFER_MODE, ascii ? 1 : 0, 0, null);
            this.ascii = ascii;
        }

        /**
         * The callback is stored before the query is sent, because the answer can reach the reader
         * thread before send returns. The answer carries the mask's low half in arg1 and its high
         * half in arg2.
         */
        public void setCustomCommandCallbackReady(Messages.CustomCommandCallback callback) {
            readyCallback = callback;
            send(CommandType.QUE, QUE_FEATURE, 0, 0, null);
        }

        public void setCustomCommandCallback(Messages.CustomCommandCallback callback) {
            customCommandCallback = callback;
        }

        public void setCustomDataCallback(Messages.CustomDataCallback callback) {
            customDataCallback = callback;
        }

        /**
         * The key goes out exactly as given and nothing is queued in pending, so a reply reaches
         * the custom command callback unless some request happens to wait on the same key.
         */
        public void sendCustomCommand(int key, int arg1, int arg2, byte[] data) {
            write(OtaPacket.buildPacket(key, arg1, arg2, data));
        }

        public void sendCustomData(byte[] data) {
            send(CommandType.SET, SET_CUSTOM_DATA, 0, 0, data);
        }

        /**
         * Reads the 22-byte global block first, then each block flagged in arg1 in bit order. With
         * arg1 = 0x0A, for example, it reads the 8-byte radio block and the 4-byte record block,
         * 34 bytes in all.
         */
        public void requestStatus(Messages.StatusCallback callback) {
            request(QUE_STATUS, 0, 0, f -> {
                Messages.GlobalStatus g = new Messages.GlobalStatus();
                g.mode = f.u8();
                g.volume = f.u8();
                g.volumeMute = f.u8();
                g.maxVolume = f.u8();
                g.batteryLevel = f.u8();
                g.batteryCharging = f.u8();
                g.eqMode = f.u8();
                g.daeMode = f.u8();
                // Read as a signed byte to match the field's type, not through u8.
                g.daeOption = f.data.get();
                g.cardState = f.u8();
                g.uhostState = f.u8();
                g.lineinState = f.u8();
                g.usbSoundState = f.u8();
                g.antennaState = f.u8();
                g.musicReady = f.u8();
                g.alarmState = f.u8();
                g.contentChanged = f.u8();
                g.dialogType = f.u8();
                g.dialogTimeout = f.u16();
                g.dialogText = f.u16();
                // Slot order matches the callback's parameter order, which the consumer below
                // relies on.
                Object[] status = {g, null, null, null, null, null};
                if ((f.arg1 & BLOCK_MUSIC) != 0) {
                    Messages.MusicStatus m = new Messages.MusicStatus();
                    m.playState = f.u8();
                    m.loopMode = f.u8();
                    m.hasLyric = f.u8();
                    // Reserved byte, skipped so songIndex lines up.
                    f.u8();
                    m.songIndex = f.u16();
                    m.pListSize = f.u16();
                    m.position = f.data.getInt();
                    m.duration = f.data.getInt();
                    status[1] = m;
                }
                if ((f.arg1 & BLOCK_RADIO) != 0) {
                    Messages.RadioStatus r = new Messages.RadioStatus();
                    r.band = f.u8();
                    r.playing = f.u8();
                    r.scanning = f.u8();
                    f.u8();
                    r.channel = f.data.getInt();
                    status[2] = r;
                }
                if ((f.arg1 & BLOCK_AUX) != 0) {
                    Messages.AuxStatus a = new Messages.AuxStatus();
                    a.state = f.u8();
                    // The three reserved bytes are skipped as one short and then one byte.
                    f.data.getShort();
                    f.u8();
                    status[3] = a;
                }
                if ((f.arg1 & BLOCK_RECORD) != 0) {
                    Messages.RecordStatus r = new Messages.RecordStatus();
                    r.state = f.u8();
                    r.hour = f.u8();
                    r.minute = f.u8();
                    r.second = f.u8();
                    status[4] = r;
                }
                if ((f.arg1 & BLOCK_USOUND) != 0) {
                    Messages.USoundStatus u = new Messages.USoundStatus();
                    u.state = f.u8();
                    f.data.getShort();
                    f.u8();
                    status[5] = u;
                }
                return status;
            }, s -> {
                // A failed decode yields null, which becomes six nulls, so the callback still runs
                // exactly once.
                Object[] b = s == null ? new Object[6] : s;
                callback.onResult((Messages.GlobalStatus) b[0], (Messages.MusicStatus) b[1],
                        (Messages.RadioStatus) b[2], (Messages.AuxStatus) b[3],
                        (Messages.RecordStatus) b[4], (Messages.USoundStatus) b[5]);
            });
        }

        /**
         * Folder and ring folder answers share the same item layout and differ only in func.
         */
        public void requestFolderList(Messages.FolderListCallback callback) {
            request(QUE_FOLDERS, 0, 0, f -> f.list(Client::folder), callback::onResult);
        }

        public void requestRingFolders(Messages.FolderListCallback callback) {
            request(QUE_RING_FOLDERS, 0, 0, f -> f.list(Client::folder), callback::onResult);
        }

        public void requestRadioChannels(Messages.RadioChannelsCallback callback) {
            request(QUE_RADIO_CHANNELS, 0, 0, f -> f.list(g -> {
                Messages.RadioChannelInfo channel = new Messages.RadioChannelInfo();
                channel.channel = g.data.getInt();
                return channel;
            }), callback::onResult);
        }

        /**
         * Each alarm is 11 fixed bytes followed by the title text.
         */
        public void requestAlarms(Messages.AlarmListCallback callback) {
            request(QUE_ALARMS, 0, 0, f -> f.list(g -> {
                Messages.AlarmInfo alarm = new Messages.AlarmInfo();
                alarm.index = g.u8();
                alarm.state = g.u8();
                alarm.hour = g.u8();
                alarm.minute = g.u8();
                alarm.repeatBits = g.u8();
                alarm.ringType = g.u8();
                alarm.ringId = g.data.getInt();
                // Skips the title's encoding byte; AlarmInfo keeps no field for it.
                g.u8();
                alarm.title = g.text();
                return alarm;
            }), callback::onResult);
        }

        public void requestRings(Messages.RingListCallback callback) {
            request(QUE_RINGS, 0, 0, f -> f.list(g -> {
                Messages.RingInfo ring = new Messages.RingInfo();
                ring.source = g.u8();
                ring.nameEncoding = g.u8();
                ring.name = g.text();
                return ring;
            }), callback::onResult);
        }

        /**
         * Java evaluates arguments left to right, so time, count and overtime are read in wire
         * order.
         */
        public void requestSnoozeMessage(Messages.SnoozeCallback callback) {
            request(QUE_SNOOZE, 0, 0, f -> new Messages.SnoozeParam(f.u16(), f.u16(), f.u16()),
                    callback::onResult);
        }

        /**
         * The request's arg1 and arg2 are the start index and the count. The answer's own arg1
         * sets how many items are decoded, and that can be fewer than were asked for.
         */
        public void requestPList(int index, int count, Messages.PListCallback callback) {
            request(QUE_PLIST, index, count, f -> f.list(g -> {
                Messages.PListItem item = new Messages.PListItem();
                item.index = g.u16();
                g.song(item);
                return item;
            }), callback::onResult);
        }

        public void requestRemoteFoldersStatus(Messages.RemoteFoldersStatusCallback callback) {
            request(QUE_REMOTE_FOLDERS_STATUS, 0, 0, f -> {
                Messages.RemoteFoldersStatus status = new Messages.RemoteFoldersStatus();
                status.showWay = f.u8();
                status.totalFolderNum = f.data.get();
                status.scanStatus = f.u8();
                f.u8();
                status.contentChangeId = f.data.getInt();
                StringBuilder mac = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    // Formats one byte per call and puts a colon before every byte but the first.
                    mac.append(i == 0 ? "" : ":").append(HexDump.toHexString(new byte[]{f.data.get()}, 1));
                }
                status.macAddress = mac.toString();
                return status;
            }, callback::onResult);
        }

        public void requestRemoteFolders(int index, int count, Messages.RemoteFoldersCallback callback) {
            request(QUE_REMOTE_FOLDERS, index, count, f -> f.list(g -> {
                Messages.RemoteFolderInfo folder = new Messages.RemoteFolderInfo();
                folder.beginIndex = g.u16();
                folder.endIndex = g.u16();
                folder.nameEncoding = g.u8();
                folder.name = g.text();
                return folder;
            }), callback::onResult);
        }

        public void requestCurrentSong(Messages.SongCallback callback) {
            request(QUE_SONG, 0, 0, f -> {
                Messages.SongInfo song = new Messages.SongInfo();
                f.song(song);
                return song;
            }, callback::onResult);
        }

        /**
         * The identity decoder hands the Frame itself to the callback, which then reads arg1 and
         * the remaining payload.
         */
        public void requestLyric(Messages.LyricCallback callback) {
            request(QUE_LYRIC, 0, 0, f -> f, f -> callback.onResult(f == null ? -1 : f.arg1,
                    f == null ? null : f.rest()));
        }

        /**
         * Seven bytes in fixed order; the answer key is not queued, so any reply goes to the
         * custom command callback.
         */
        public void setSystemTime(Messages.SystemTime time) {
            send(CommandType.SET, SET_SYSTEM_TIME, 0, 0, new byte[]{time.yearLow, time.yearHigh,
                    time.month, time.day, time.hour, time.minute, time.second});
        }

        public void setMode(int mode) {
            send(CommandType.SET, SET_MODE, mode, 0, null);
        }

        public void setVolume(int volume) {
            send(CommandType.SET, SET_VOLUME, volume, 0, null);
        }

        public void switchMute() {
            send(CommandType.CTL, CTL_MUTE, 0, 0, null);
        }

        public void setEqMode(int mode) {
            send(CommandType.SET, SET_EQ_MODE, mode, 0, null);
        }

        /**
         * One signed byte per band, taken from the low 8 bits of each code.
         */
        public void setEqParam(Messages.EqParam param) {
            send(CommandType.SET, SET_EQ_PARAM, 0, 0, toBytes(param.codes));
        }

        public void setDaeParam(Messages.DaeParam param) {
            send(CommandType.SET, SET_DAE, param.type, param.value, toBytes(param.items));
        }

        public void replyTimeout(int timeout) {
            send(CommandType.CTL, CTL_DIALOG_TIMEOUT, timeout, 0, null);
        }

        public void replyChoice(int choice) {
            send(CommandType.CTL, CTL_DIALOG_CHOICE, choice, 0, null);
        }

        public void selectChannel(int channel) {
            send(CommandType.SET, SET_CHANNEL, channel, 0, null);
        }

        public void radioMute() {
            send(CommandType.CTL, CTL_RADIO_MUTE, 0, 0, null);
        }

        public void startScan() {
            send(CommandType.CTL, CTL_SCAN, 0, 0, null);
        }

        public void cancelScan() {
            send(CommandType.CTL, CTL_CANCEL_SCAN, 0, 0, null);
        }

        public void setBand(int band) {
            send(CommandType.SET, SET_BAND, band, 0, null);
        }

        /**
         * The buffer holds 13 fixed bytes (six single bytes, a 4-byte ringId, the encoding byte
         * and a 2-byte length) plus the title, so a 7-byte title gives 20 bytes. The index and
         * state go in arg1 and arg2 and also in the payload, and the payload state comes from
         * alarm.state, not from the boolean.
         */
        public void setAlarm(int index, boolean state, Messages.AlarmInfo alarm) {
            ByteBuffer b = ByteBuffer.allocate(13 + alarm.title.length).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) alarm.index).put((byte) alarm.state).put((byte) alarm.hour)
                    .put((byte) alarm.minute).put((byte) alarm.repeatBits).put((byte) alarm.ringType)
                    .putInt(alarm.ringId).put((byte) 3).putShort((short) alarm.title.length).put(alarm.title);
            send(CommandType.SET, SET_ALARM, index, state ? 1 : 0, b.array());
        }

        public void removeAlarm(int index) {
            send(CommandType.SET, SET_REMOVE_ALARM, index, 0, null);
        }

        public void snoozeAlarm() {
            send(CommandType.CTL, CTL_ALARM_SNOOZE, 0, 0, null);
        }

        public void offAlarm() {
            send(CommandType.CTL, CTL_ALARM_OFF, 0, 0, null);
        }

        /**
         * Six bytes: each of the three values as a little-endian short.
         */
        public void setSnoozeMessage(Messages.SnoozeParam param) {
            send(CommandType.SET, SET_SNOOZE, 0, 0, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) param.time).putShort((short) param.count)
                    .putShort((short) param.overtime).array());
        }

        /**
         * arg1 is the number of two-byte song entries; an odd length rounds down, so 5 bytes give
         * arg1 = 2 while all 5 bytes are still sent.
         */
        public void setPList(byte[] list) {
            send(CommandType.SET, SET_PLIST, list.length / 2, 0, list);
        }

        public void selectTrack(int index) {
            send(CommandType.SET, SET_TRACK, index, 0, null);
        }

        public void setLoopMode(int mode) {
            send(CommandType.SET, SET_LOOP_MODE, mode, 0, null);
        }

        public void play() {
            send(CommandType.CTL, CTL_PLAY, 0, 0, null);
        }

        public void pause() {
            send(CommandType.CTL, CTL_PAUSE, 0, 0, null);
        }

        public void next() {
            send(CommandType.CTL, CTL_NEXT, 0, 0, null);
        }

        public void previous() {
            send(CommandType.CTL, CTL_PREVIOUS, 0, 0, null);
        }

        public void muteAux() {
            send(CommandType.CTL, CTL_AUX_MUTE, 0, 0, null);
        }

        public void recordStart() {
            send(CommandType.CTL, CTL_RECORD_START, 0, 0, null);
        }

        public void recordPause() {
            send(CommandType.CTL, CTL_RECORD_PAUSE, 0, 0, null);
        }

        public void recordStop() {
            send(CommandType.CTL, CTL_RECORD_STOP, 0, 0, null);
        }

        /**
         * A folder is its value, its encoding byte and then its name text.
         */
        private static Messages.FolderInfo folder(Frame f) {
            Messages.FolderInfo folder = new Messages.FolderInfo();
            folder.value = f.u16();
            folder.encoding = f.u8();
            folder.nameBytes = f.text();
            return folder;
        }

        /**
         * Keeps only the low 8 bits of each value, so 256 becomes 0.
         */
        private static byte[] toBytes(int[] values) {
            byte[] bytes = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                bytes[i] = (byte) values[i];
            }
            return bytes;
        }

        /**
         * Sends a request whose answer goes to the oldest request waiting on the answer key; a
         * payload too short for the message hands the callback null.
         */
        private <T> void request(int func, int arg1, int arg2, Function<Frame, T> decoder, Consumer<T> callback) {
            // Turns a decode failure, such as reading past the payload's end, into null, so the
            // callback runs once for every answer that arrives.
            Consumer<Frame> answer = f -> {
                T value;
                try {
                    value = decoder.apply(f);
                } catch (RuntimeException e) {
                    Log.w(TAG, "answer " + func + " too short: " + e);
                    value = null;
                }
                callback.accept(value);
            };
            // Registered before sending so that an answer reaching the reader thread at once finds
            // its entry. Requests with the same func share one queue whatever their arguments.
            synchronized (pending) {
                pending.computeIfAbsent(BluzManager.buildKey(CommandType.ANS, func), k -> new ArrayDeque<>()).add(answer);
            }
            send(CommandType.QUE, func, arg1, arg2, null);
        }

        private void send(int type, int func, int arg1, int arg2, byte[] data) {
            // Every library-built frame gets its key from the message type and func.
            write(OtaPacket.buildPacket(BluzManager.buildKey(type, func), arg1, arg2, data));
        }

        /**
         * Frames are written under the Client's lock so that concurrent senders never interleave
         * bytes. An IOException is only logged, so the caller sees no failure and any matching
         * request stays queued.
         */
        private void write(byte[] frame) {
            OutputStream out = io.getOutputStream();
            try {
                synchronized (this) {
                    if (ascii) {
                        // In ASCII mode each frame becomes one line of hex text ending in a
                        // newline, which readFrame reads back line by line.
                        out.write((HexDump.toHexString(frame, frame.length) + "\n").getBytes(StandardCharsets.US_ASCII));
                    } else {
                        out.write(frame);
                    }
                    out.flush();
                }
            } catch (IOException e) {
                Log.w(TAG, "write: " + e);
            }
        }

        /**
         * Every callback runs on this thread, so a callback that blocks stops all reading.
         */
        private void readLoop() {
            while (running) {
                try {
                    dispatch(new Frame(readFrame()));
                } catch (IOException e) {
                    // After release, the IOException from the closed stream ends the loop without
                    // a log entry.
                    if (running) {
                        Log.w(TAG, "reader stops: " + e);
                    }
                    return;
                } catch (RuntimeException e) {
                    Log.e(TAG, "frame dropped: " + e, e);
                }
            }
        }

        private byte[] readFrame() throws IOException {
            int first;
            // Skips the CR and LF left between ASCII lines before the next frame.
            do {
                first = input.readUnsignedByte();
            } while (first == '\r' || first == '\n');
            // A hex digit first means an ASCII line, since no binary head byte is a hex digit.
            if (Character.digit(first, 16) >= 0) {
                StringBuilder line = new StringBuilder().append((char) first);
                for (int c = input.readUnsignedByte(); c != '\n'; c = input.readUnsignedByte()) {
                    line.append((char) c);
                }
                // trim removes a trailing CR before the hex is parsed.
                String hex = line.toString().trim();
                // An odd last digit is ignored, so "ABC" gives the single byte 0xAB.
                byte[] frame = new byte[hex.length() / 2];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                return frame;
            }
            byte[] header = new byte[OtaPacket.HEADER_LENGTH];
            header[0] = (byte) first;
            input.readFully(header, 1, header.length - 1);
            // The unsigned 16-bit length at offset 6 counts the whole frame, header included.
            int length = HexDump.NumberBytes.readShort(header, 6) & 0xFFFF;
            // A length at or below the header size yields the header alone; a length of
            // HEADER_LENGTH + 6 reads six more bytes.
            byte[] frame = Arrays.copyOf(header, Math.max(header.length, length));
            input.readFully(frame, header.length, frame.length - header.length);
            return frame;
        }

        private void dispatch(Frame f) {
            // ASCII and binary frames both pass this head check; anything else is logged in hex
            // and dropped.
            if (!OtaPacket.isValidHead(HexDump.ByteUtils.readShort(f.bytes, 0))) {
                Log.w(TAG, "not a frame: " + HexDump.toHexString(f.bytes, f.bytes.length));
                return;
            }
            // The oldest waiting request is taken before the frame's kind is checked; only ANS
            // keys are ever queued.
            Consumer<Frame> answer = null;
            synchronized (pending) {
                ArrayDeque<Consumer<Frame>> queue = pending.get(f.key);
                if (queue != null) {
                    answer = queue.poll();
                }
            }
            // Each callback is read once, so a setter running on another thread cannot change it
            // between the null check and the call.
            Messages.CustomCommandCallback commandCallback = customCommandCallback;
            Messages.CustomDataCallback dataCallback = customDataCallback;
            // A SET TRANSFER_MODE frame from the speaker also switches this side's format; arg1 =
            // 1 means ASCII, any other value binary.
            if (f.key == BluzManager.buildKey(CommandType.SET, SET_TRANSFER_MODE)) {
                ascii = f.arg1 == 1;
            } else if (f.key == BluzManager.buildKey(CommandType.ANS, QUE_FEATURE) && readyCallback != null) {
                readyCallback.onResult(f.key, f.arg1, f.arg2, f.rest());
            } else if (f.key == BluzManager.buildKey(CommandType.SET, SET_CUSTOM_DATA)) {
                if (dataCallback != null) {
                    dataCallback.onResult(f.rest());
                }
            } else if (answer != null) {
                answer.accept(f);
            } else if (commandCallback != null) {
                commandCallback.onResult(f.key, f.arg1, f.arg2, f.rest());
            }
        }
    }

    /**
     * One frame read off the wire, with a little-endian cursor over its payload.
     */
    private static final class Frame {
        final byte[] bytes;
        final int key;
        final int arg1;
        final int arg2;
        final ByteBuffer data;

        Frame(byte[] bytes) {
            this.bytes = bytes;
            // The key is read at byte 4 as an unsigned 16-bit value, so it compares directly with
            // BluzManager.buildKey results.
            key = HexDump.ByteUtils.readShort(bytes, 4) & 0xFFFF;
            arg1 = HexDump.NumberBytes.readInt(bytes, 8);
            arg2 = HexDump.NumberBytes.readInt(bytes, 12);
            // slice() resets the byte order to big-endian, so the little-endian order must be set
            // after it. A frame shorter than the header throws here, and readLoop drops it.
            data = ByteBuffer.wrap(bytes, OtaPacket.HEADER_LENGTH, bytes.length - OtaPacket.HEADER_LENGTH)
                    .slice().order(ByteOrder.LITTLE_ENDIAN);
        }

        int u8() {
            return data.get() & 0xFF;
        }

        /**
         * Masked, so the bytes FF FF read as 65535, not -1.
         */
        int u16() {
            return data.getShort() & 0xFFFF;
        }

        /**
         * A text is read as a 16-bit length and then that many bytes; callers read the encoding
         * byte before it. A length past the payload's end throws, and request turns that into
         * null.
         */
        byte[] text() {
            byte[] text = new byte[u16()];
            data.get(text);
            return text;
        }

        /**
         * Consumes everything left, so it yields the whole payload only while nothing has been
         * read yet.
         */
        byte[] rest() {
            byte[] rest = new byte[data.remaining()];
            data.get(rest);
            return rest;
        }

        /**
         * mimeIndex comes first, then five pairs of an encoding byte and a text in fixed order:
         * name, title, artist, album and genre.
         */
        void song(Messages.PListItem item) {
            item.mimeIndex = u8();
            item.nameEncoding = u8();
            item.name = text();
            item.titleEncoding = u8();
            item.title = text();
            item.artistEncoding = u8();
            item.artist = text();
            item.albumEncoding = u8();
            item.album = text();
            item.genreEncoding = u8();
            item.genre = text();
        }

        <T> List<T> list(Function<Frame, T> item) {
            // The count comes from the frame's arg1, so a zero or negative arg1 gives an empty
            // list. Each item reader advances the shared cursor, so items are read back to back.
            List<T> list = new ArrayList<>();
            for (int i = 0; i < arg1; i++) {
                list.add(item.apply(this));
            }
            return list;
        }
    }
}
