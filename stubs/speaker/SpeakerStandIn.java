/*
 * Acts as a Bluetooth speaker behind IBluzDevice: getIO hands the app one end of two Pipes, and a
 * Protocol.Client on the other end passes each custom command to onFrame and each custom data
 * block to onData. onFrame routes QUE keys to query, SET keys to set and CTL keys to control;
 * queries are answered with ANS frames whose payloads Out builds as little-endian numbers and
 * texts carrying an encoding byte and a 16-bit length. A command that none of these handles is
 * recorded in customCommands and sent back unchanged. A status answer clears any pending dialog.
 * The play position and the recording time grow with wall-clock time while playing or recording.
 * Custom data with a valid OtaPacket head goes to ota, which records each part's handshake,
 * accepts only the next expected package, and after the finish frame cuts each part to the
 * handshake's length and reports state 3 if any checksum differs. All other custom data is kept
 * and echoed.
 */
package speaker;

import android.bluetooth.BluetoothDevice;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.factory.IBluzIO;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData.AlarmEntry;
import com.actions.ibluz.manager.BluzManagerData.CommandType;
import com.actions.ibluz.manager.BluzManagerData.RingEntry;
import com.actions.ibluz.manager.Protocol;
import com.actions.ibluz.ota.updater.OTAUpdater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import merge.CheckSumUtils;
import merge.HexDump;
import merge.OtaPacket;

/**
 * Speaker stand-in: a plain stand-in for the Bluetooth speaker, a device that can't be had here.
 * It is an IBluzDevice whose IO carries manager/Protocol's frames (a Protocol.Client of its own
 * reads and writes them) and it answers them from the state it holds, in the layouts Protocol
 * documents; custom data that holds an OTAUpdater frame gets the device's side of a firmware
 * update. Its caller gives it content, plugs and unplugs, and reads what no status shows.
 */
public class SpeakerStandIn implements IBluzDevice {

    public static class Song {
        final String name;
        final String title;
        final String artist;
        final String album;
        final String genre;
        final String lyric;
        final int duration;

        public Song(String name, String title, String artist, String album, String genre, String lyric, int duration) {
            this.name = name;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.lyric = lyric;
            this.duration = duration;
        }
    }

    private static final String[] MIME_TYPES = {"MP3", "WMA", "WAV", "FLAC", "APE"};
    private static final Charset[] CHARSETS = {Charset.forName("GBK"), StandardCharsets.UTF_16LE,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
    private static final int ANSI = 0;
    private static final int UTF16LE = 1;
    private static final int UTF16BE = 2;
    private static final int UTF8 = 3;

    private final Pipe toSpeaker = new Pipe();
    private final Pipe toApp = new Pipe();
    private final Protocol.Client link;
    private final long features;

    private final List<String> musicFolders = new ArrayList<>();
    private final List<Song> songs = new ArrayList<>();
    private final List<Object[]> remoteFolders = new ArrayList<>();
    private final Map<Integer, List<Integer>> stations = new TreeMap<>();
    private final List<RingEntry> rings = new ArrayList<>();
    private final List<String> ringFolders = new ArrayList<>();

    public final List<AlarmEntry> alarms = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> playList = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> dialogChoices = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> dialogTimeouts = Collections.synchronizedList(new ArrayList<>());
    public final List<int[]> customCommands = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> customData = Collections.synchronizedList(new ArrayList<>());
    public volatile int[] systemTime;
    public volatile int[] eqParam;
    public volatile int[] daeEqParam;
    public volatile int daeEqMode;
    public volatile boolean disconnected;
    public volatile int statusRequests;

    private boolean silent;
    private int mode;
    private int volume = 8;
    private int volumeMute;
    private int maxVolume = 16;
    private int batteryLevel;
    private int batteryCharging;
    private int eqMode;
    private int daeMode;
    private int daeOption;
    private int card;
    private int uhost;
    private int linein;
    private int usbSound;
    private int antenna;
    private int alarmState;
    private int contentChanged;
    private int contentChangeId;
    private int dialogType;
    private int dialogTimeout;
    private int dialogText;
    private int playState = 1;
    private int loopMode;
    private int song = 1;
    private long position;
    private long playingSince;
    private int band;
    private int channel;
    private int radioPlaying = 1;
    private int scanPolls;
    private int auxState = 2;
    private int recordState = 2;
    private long recordTime;
    private long recordingSince;
    private int uSoundState;
    private int snoozeTime = 5;
    private int snoozeCount = 3;
    private int snoozeOvertime = 30;

    public SpeakerStandIn(long features) {
        this.features = features;
        link = new Protocol.Client(io(toSpeaker.in, toApp.out));
        link.setCustomCommandCallback(this::onFrame);
        link.setCustomDataCallback(this::onData);
    }

    @Override
    public IBluzIO getIO() {
        return io(toApp.in, toSpeaker.out);
    }

    private static IBluzIO io(InputStream in, OutputStream out) {
        return new IBluzIO() {
            @Override
            public InputStream getInputStream() {
                return in;
            }

            @Override
            public OutputStream getOutputStream() {
                return out;
            }
        };
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        disconnected = true;
    }

    public byte[] appWrote() {
        return toSpeaker.wire();
    }

    public byte[] speakerWrote() {
        return toApp.wire();
    }

    public synchronized void addMusicFolder(String name) {
        musicFolders.add(name);
    }

    /**
     * The songs join the end of the speaker's song list and of its playlist.
     */
    public synchronized void addRemoteFolder(String name, Song... folderSongs) {
        remoteFolders.add(new Object[]{name, songs.size() + 1, songs.size() + folderSongs.length});
        for (Song s : folderSongs) {
            songs.add(s);
            playList.add(songs.size());
        }
    }

    public synchronized void addStation(int band, int channel) {
        stations.computeIfAbsent(band, b -> new ArrayList<>()).add(channel);
    }

    public synchronized void addAlarm(AlarmEntry alarm) {
        alarms.add(alarm);
    }

    public synchronized void addRing(int source, String name) {
        RingEntry ring = new RingEntry();
        ring.source = source;
        ring.name = name;
        rings.add(ring);
    }

    public synchronized void addRingFolder(String name) {
        ringFolders.add(name);
    }

    /**
     * A card or USB disk brings content: the next status says that it changed.
     */
    public synchronized void plugCard(boolean plugged) {
        card = plugged ? 1 : 0;
        contentChanged = 1;
        contentChangeId++;
    }

    public synchronized void plugUhost(boolean plugged) {
        uhost = plugged ? 1 : 0;
        contentChanged = 1;
        contentChangeId++;
    }

    public synchronized void plugLinein(boolean plugged) {
        linein = plugged ? 1 : 0;
    }

    public synchronized void plugUsbSound(boolean plugged) {
        usbSound = plugged ? 1 : 0;
    }

    public synchronized void plugAntenna(boolean plugged) {
        antenna = plugged ? 1 : 0;
    }

    public synchronized void setBattery(int level, boolean charging) {
        batteryLevel = level;
        batteryCharging = charging ? 1 : 0;
    }

    /**
     * A dialog, toast or cancel shows in the next status answer only.
     */
    public synchronized void showDialog(int textId, int timeout) {
        dialogType = 1;
        dialogText = textId;
        dialogTimeout = timeout;
    }

    public synchronized void showToast(int textId) {
        dialogType = 2;
        dialogText = textId;
    }

    public synchronized void cancelDialog() {
        dialogType = 5;
    }

    public synchronized void ringAlarm() {
        alarmState = 1;
    }

    /**
     * A silent speaker takes no frame and answers none.
     */
    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }

    private synchronized void onFrame(int key, int arg1, int arg2, byte[] data) {
        if (silent) {
            return;
        }
        int func = key & 0xFF;
        boolean handled;
        if (key == BluzManager.buildKey(CommandType.QUE, func)) {
            handled = query(func, arg1, arg2);
        } else if (key == BluzManager.buildKey(CommandType.SET, func)) {
            handled = set(func, arg1, arg2, data);
        } else {
            handled = key == BluzManager.buildKey(CommandType.CTL, func) && control(func, arg1);
        }
        if (!handled) {
            customCommands.add(new int[]{key, arg1, arg2});
            link.sendCustomCommand(key, arg1, arg2, data);
        }
    }

    private boolean query(int func, int arg1, int arg2) {
        Out out = new Out();
        int count = 0;
        switch (func) {
            case Protocol.QUE_FEATURE:
                answer(func, (int) features, (int) (features >>> 32), null);
                return true;
            case Protocol.QUE_STATUS:
                statusRequests++;
                answer(func, status(out), 0, out.bytes());
                return true;
            case Protocol.QUE_FOLDERS:
            case Protocol.QUE_RING_FOLDERS:
                List<String> folders = func == Protocol.QUE_FOLDERS ? musicFolders : ringFolders;
                for (String folder : folders) {
                    out.u16(folders.indexOf(folder) + 1).text(ANSI, folder);
                }
                count = folders.size();
                break;
            case Protocol.QUE_RADIO_CHANNELS:
                for (int station : bandStations()) {
                    out.i32(station);
                }
                count = bandStations().size();
                break;
            case Protocol.QUE_ALARMS:
                for (AlarmEntry alarm : alarms) {
                    out.alarm(alarm);
                }
                count = alarms.size();
                break;
            case Protocol.QUE_RINGS:
                for (RingEntry ring : rings) {
                    out.u8(ring.source).text(UTF8, ring.name);
                }
                count = rings.size();
                break;
            case Protocol.QUE_SNOOZE:
                out.u16(snoozeTime).u16(snoozeCount).u16(snoozeOvertime);
                break;
            case Protocol.QUE_PLIST:
                contentChanged = 0;
                for (int i = arg1; i < Math.min(arg1 + arg2, playList.size()); i++, count++) {
                    out.u16(playList.get(i)).song(songs.get(playList.get(i) - 1));
                }
                break;
            case Protocol.QUE_REMOTE_FOLDERS_STATUS:
                out.u8(remoteFolders.isEmpty() ? 0 : 1).u8(remoteFolders.size()).u8(1).u8(0).i32(contentChangeId);
                out.data.write(new byte[]{0x00, 0x1A, 0x7D, (byte) 0xDA, 0x71, 0x13}, 0, 6);
                break;
            case Protocol.QUE_REMOTE_FOLDERS:
                for (int i = arg1; i < Math.min(arg1 + arg2, remoteFolders.size()); i++, count++) {
                    Object[] folder = remoteFolders.get(i);
                    out.u16((Integer) folder[1]).u16((Integer) folder[2]).text(UTF8, (String) folder[0]);
                }
                break;
            case Protocol.QUE_SONG:
                out.song(songs.get(song - 1));
                break;
            case Protocol.QUE_LYRIC:
                String lyric = songs.get(song - 1).lyric;
                answer(func, song, 0, lyric == null ? null : lyric.getBytes(StandardCharsets.UTF_8));
                return true;
            default:
                return false;
        }
        answer(func, count, 0, out.bytes());
        return true;
    }

    private void answer(int func, int arg1, int arg2, byte[] payload) {
        link.sendCustomCommand(BluzManager.buildKey(CommandType.ANS, func), arg1, arg2, payload);
    }

    /**
     * Writes the global block and the blocks of the current mode; returns which follow.
     */
    private int status(Out out) {
        boolean musicMode = mode == 1 || mode == 2 || mode == 9 || mode == 10;
        out.u8(mode).u8(volume).u8(volumeMute).u8(maxVolume).u8(batteryLevel).u8(batteryCharging)
                .u8(eqMode).u8(daeMode).u8(daeOption).u8(card).u8(uhost).u8(linein).u8(usbSound)
                .u8(antenna).u8(musicMode ? 1 : 0).u8(alarmState).u8(contentChanged).u8(dialogType)
                .u16(dialogTimeout).u16(dialogText);
        dialogType = 0;
        int blocks = 0;
        if (musicMode) {
            blocks |= Protocol.BLOCK_MUSIC;
            Song current = songs.isEmpty() ? null : songs.get(song - 1);
            out.u8(playState).u8(loopMode).u8(current != null && current.lyric != null ? 1 : 0).u8(0)
                    .u16(current == null ? 0 : song).u16(playList.size()).i32((int) position())
                    .i32(current == null ? 0 : current.duration);
        }
        if (mode == 4) {
            blocks |= Protocol.BLOCK_RADIO;
            if (scanPolls > 0 && --scanPolls == 0 && !bandStations().isEmpty()) {
                channel = bandStations().get(0);
            }
            out.u8(band).u8(radioPlaying).u8(scanPolls > 0 ? 1 : 0).u8(0).i32(channel);
        }
        if (mode == 3) {
            blocks |= Protocol.BLOCK_AUX;
            out.u8(auxState).u8(0).u16(0);
        }
        if (mode == 13 || mode == 21) {
            blocks |= Protocol.BLOCK_RECORD;
            long seconds = (recordTime + (recordState == 0 ? System.currentTimeMillis() - recordingSince : 0)) / 1000;
            out.u8(recordState).u8((int) (seconds / 3600)).u8((int) (seconds / 60 % 60)).u8((int) (seconds % 60));
        }
        if (mode == 5) {
            blocks |= Protocol.BLOCK_USOUND;
            out.u8(uSoundState).u8(0).u16(0);
        }
        return blocks;
    }

    private long position() {
        return position + (playState == 2 ? System.currentTimeMillis() - playingSince : 0);
    }

    private List<Integer> bandStations() {
        return stations.getOrDefault(band, Collections.emptyList());
    }

    private boolean set(int func, int arg1, int arg2, byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (func) {
            case Protocol.SET_MODE:
                mode = arg1;
                break;
            case Protocol.SET_VOLUME:
                volume = arg1;
                break;
            case Protocol.SET_EQ_MODE:
                eqMode = arg1;
                break;
            case Protocol.SET_EQ_PARAM:
                eqParam = signedBytes(data);
                break;
            case Protocol.SET_DAE:
                daeMode = arg1;
                if (arg1 == 1) {
                    daeEqMode = arg2;
                    daeEqParam = signedBytes(data);
                } else if (arg1 == 2) {
                    daeOption = arg2;
                }
                break;
            case Protocol.SET_SYSTEM_TIME:
                systemTime = new int[]{(data[0] & 0xFF) | (data[1] & 0xFF) << 8, data[2], data[3], data[4], data[5], data[6]};
                break;
            case Protocol.SET_CHANNEL:
                channel = arg1;
                radioPlaying = 1;
                break;
            case Protocol.SET_BAND:
                band = arg1;
                channel = bandStations().isEmpty() ? 0 : bandStations().get(0);
                break;
            case Protocol.SET_ALARM:
                AlarmEntry alarm = new AlarmEntry();
                alarm.index = in.get() & 0xFF;
                alarm.state = in.get() != 0;
                alarm.hour = in.get();
                alarm.minute = in.get();
                int repeat = in.get();
                for (int i = 0; i < alarm.repeat.length; i++) {
                    alarm.repeat[i] = (repeat & (1 << i)) != 0;
                }
                alarm.ringType = in.get();
                alarm.ringId = in.getInt();
                in.get();
                byte[] title = new byte[in.getShort()];
                in.get(title);
                alarm.title = new String(title, StandardCharsets.UTF_8);
                alarms.remove(alarm);
                alarms.add(alarm);
                break;
            case Protocol.SET_REMOVE_ALARM:
                alarms.removeIf(a -> arg1 == -1 || a.index == arg1);
                break;
            case Protocol.SET_SNOOZE:
                snoozeTime = in.getShort();
                snoozeCount = in.getShort();
                snoozeOvertime = in.getShort();
                break;
            case Protocol.SET_PLIST:
                playList.clear();
                for (int i = 0; i < arg1; i++) {
                    playList.add((int) in.getShort());
                }
                contentChangeId++;
                break;
            case Protocol.SET_TRACK:
                // A track the speaker does not have is ignored.
                if (arg1 >= 1 && arg1 <= songs.size()) {
                    playSong(arg1);
                }
                break;
            case Protocol.SET_LOOP_MODE:
                loopMode = arg1;
                break;
            default:
                return false;
        }
        return true;
    }

    private static int[] signedBytes(byte[] data) {
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            values[i] = data[i];
        }
        return values;
    }

    private void playSong(int index) {
        song = index;
        position = 0;
        playingSince = System.currentTimeMillis();
        playState = 2;
    }

    /**
     * next and previous follow the playlist's order, round; in an empty list they are ignored.
     */
    private void step(int by) {
        if (playList.isEmpty()) {
            return;
        }
        int at = playList.indexOf(song);
        playSong(playList.get(Math.floorMod(at + by, playList.size())));
    }

    private boolean control(int func, int arg1) {
        boolean usound = mode == 5;
        switch (func) {
            case Protocol.CTL_PLAY:
            case Protocol.CTL_PAUSE:
                boolean play = func == Protocol.CTL_PLAY;
                if (usound) {
                    uSoundState = play ? 1 : 0;
                } else if (play != (playState == 2)) {
                    position = position();
                    playingSince = System.currentTimeMillis();
                    playState = play ? 2 : 1;
                }
                break;
            case Protocol.CTL_NEXT:
            case Protocol.CTL_PREVIOUS:
                if (usound) {
                    uSoundState = 1;
                } else {
                    step(func == Protocol.CTL_NEXT ? 1 : -1);
                }
                break;
            case Protocol.CTL_MUTE:
                volumeMute ^= 1;
                break;
            case Protocol.CTL_RADIO_MUTE:
                radioPlaying ^= 1;
                break;
            case Protocol.CTL_SCAN:
                scanPolls = 3;
                break;
            case Protocol.CTL_CANCEL_SCAN:
                scanPolls = 0;
                break;
            case Protocol.CTL_AUX_MUTE:
                auxState = auxState == 2 ? 1 : 2;
                break;
            case Protocol.CTL_ALARM_SNOOZE:
                alarmState = 2;
                break;
            case Protocol.CTL_ALARM_OFF:
                alarmState = 0;
                break;
            case Protocol.CTL_RECORD_START:
                if (recordState == 2) {
                    recordTime = 0;
                }
                if (recordState != 0) {
                    recordingSince = System.currentTimeMillis();
                }
                recordState = 0;
                break;
            case Protocol.CTL_RECORD_PAUSE:
            case Protocol.CTL_RECORD_STOP:
                if (recordState == 0) {
                    recordTime += System.currentTimeMillis() - recordingSince;
                }
                recordState = func == Protocol.CTL_RECORD_PAUSE ? 1 : 2;
                break;
            case Protocol.CTL_DIALOG_CHOICE:
                dialogChoices.add(arg1);
                break;
            case Protocol.CTL_DIALOG_TIMEOUT:
                dialogTimeouts.add(arg1);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Custom data: an OTAUpdater frame goes to the update; anything else is kept and echoed.
     */
    private synchronized void onData(byte[] data) {
        if (silent) {
            return;
        }
        if (!ota(data)) {
            customData.add(data);
            link.sendCustomData(data);
        }
    }

    /**
     * A payload writer in Protocol's layouts: little-endian numbers, texts with their encoding.
     */
    private static class Out {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Out u8(int value) {
            data.write(value);
            return this;
        }

        Out u16(int value) {
            return u8(value).u8(value >> 8);
        }

        Out i32(int value) {
            return u16(value).u16(value >> 16);
        }

        Out text(int encoding, String text) {
            byte[] bytes = text.getBytes(CHARSETS[encoding]);
            u8(encoding).u16(bytes.length);
            data.write(bytes, 0, bytes.length);
            return this;
        }

        Out song(Song s) {
            String ext = s.name.substring(s.name.lastIndexOf('.') + 1).toUpperCase();
            return u8(Math.max(0, Arrays.asList(MIME_TYPES).indexOf(ext))).text(UTF16LE, s.name)
                    .text(UTF16BE, s.title).text(UTF8, s.artist).text(UTF8, s.album).text(ANSI, s.genre);
        }

        Out alarm(AlarmEntry alarm) {
            int repeat = 0;
            for (int i = 0; i < alarm.repeat.length; i++) {
                repeat |= alarm.repeat[i] ? 1 << i : 0;
            }
            return u8(alarm.index).u8(alarm.state ? 1 : 0).u8(alarm.hour).u8(alarm.minute).u8(repeat)
                    .u8(alarm.ringType).i32(alarm.ringId).text(UTF8, alarm.title);
        }

        byte[] bytes() {
            return data.toByteArray();
        }
    }

    // The device's side of a firmware update (OTAUpdater's frames).

    public volatile String firmwareVersion = "V1.0";
    /**
     * Null: the version answer carries no module number.
     */
    public volatile String moduleNum = "MOD-0042";
    public volatile byte[] verifyData;
    public volatile byte[] vram;
    public volatile boolean rebootConfirmed;
    public volatile boolean machineReset;
    public final Map<Byte, byte[]> updatedParts = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Byte, byte[]> shakes = new LinkedHashMap<>();
    private final Map<Byte, ByteArrayOutputStream> received = new LinkedHashMap<>();
    /**
     * The package that each state answer asked for, in order: a package frame carries no number,
     * and the app sends one package for each such answer; one that was already taken is a repeat.
     */
    private final ArrayDeque<Integer> asked = new ArrayDeque<>();
    private byte otaPart;
    private boolean finished;
    /**
     * Set by a reboot or reset: the next shake starts a new update.
     */
    private boolean ended;

    private boolean ota(byte[] frame) {
        if (frame.length < OtaPacket.HEADER_LENGTH || !OtaPacket.isValidHead(HexDump.ByteUtils.readShort(frame, 0))) {
            return false;
        }
        int key = HexDump.ByteUtils.readShort(frame, 4) & 0xFFFF;
        byte[] payload = Arrays.copyOfRange(frame, OtaPacket.HEADER_LENGTH, frame.length);
        if (key == OtaPacket.buildKey(CommandType.QUE, 112)) {
            Out out = new Out();
            out.u16(0x1234).u16(0x0100).data.writeBytes(versionSlot());
            if (moduleNum != null) {
                out.data.writeBytes(moduleNum.getBytes(StandardCharsets.US_ASCII));
            }
            otaAnswer(112, out);
        } else if (key == OtaPacket.buildKey(CommandType.SET, 112)) {
            // A finished, rebooted or reset speaker takes the next update from its start.
            if (finished || ended) {
                shakes.clear();
                received.clear();
                ended = false;
            }
            otaPart = payload[0];
            shakes.put(otaPart, payload);
            received.putIfAbsent(otaPart, new ByteArrayOutputStream());
            asked.clear();
            finished = false;
        } else if (key == OtaPacket.buildKey(CommandType.SET, 118)) {
            verifyData = payload;
        } else if (key == OtaPacket.buildKey(CommandType.QUE, 114)) {
            Out out = new Out();
            out.u8(2).u8(0).u16(0).i32(0).u8(otaPart).u8(0).data.writeBytes(new byte[6]);
            otaAnswer(114, out);
        } else if (key == OtaPacket.buildKey(CommandType.SET, 113)) {
            Integer number = asked.poll();
            if (number != null && number == received.get(otaPart).size() / OTAUpdater.PER_PACKAGE_SIZE) {
                received.get(otaPart).writeBytes(payload);
            }
        } else if (key == OtaPacket.buildKey(CommandType.QUE, 113)) {
            int taken = received.get(otaPart).size() / OTAUpdater.PER_PACKAGE_SIZE - 1;
            int state = taken < 0 ? 0 : 1;
            if (!finished && taken + 1 < HexDump.NumberBytes.readShort(shakes.get(otaPart), 2)) {
                asked.add(taken + 1);
            }
            if (finished) {
                state = 2;
                for (Map.Entry<Byte, byte[]> shake : shakes.entrySet()) {
                    byte[] part = updatedParts.get(shake.getKey());
                    if ((short) CheckSumUtils.calculate(part, 0, part.length) != HexDump.NumberBytes.readShort(shake.getValue(), 12)) {
                        state = 3;
                    }
                }
            }
            Out out = new Out();
            out.u16(0x1234).u16(0x0100).data.writeBytes(versionSlot());
            otaAnswer(113, out.u16(Math.max(taken, 0)).u8(otaPart).u8(state));
        } else if (key == OtaPacket.buildKey(CommandType.SET, 116)) {
            for (Map.Entry<Byte, byte[]> shake : shakes.entrySet()) {
                byte[] bytes = received.get(shake.getKey()).toByteArray();
                updatedParts.put(shake.getKey(), Arrays.copyOf(bytes, HexDump.NumberBytes.readInt(shake.getValue(), 4)));
            }
            finished = true;
        } else if (key == OtaPacket.buildKey(CommandType.SET, 114)) {
            rebootConfirmed = true;
            ended = true;
        } else if (key == OtaPacket.buildKey(CommandType.SET, 115)) {
            machineReset = true;
            ended = true;
        } else if (key == OtaPacket.buildKey(CommandType.SET, 117)) {
            vram = payload;
        } else {
            return false;
        }
        return true;
    }

    /**
     * The version in the protocol's 4-character slot, cut or padded with spaces.
     */
    private byte[] versionSlot() {
        return String.format("%-4.4s", firmwareVersion).getBytes(StandardCharsets.US_ASCII);
    }

    private void otaAnswer(int func, Out out) {
        link.sendCustomData(OtaPacket.buildPacket(OtaPacket.buildKey(CommandType.ANS, func), 0, 0, out.bytes()));
    }
}
