package com.actions.ibluz.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.actions.ibluz.manager.BluzManagerData.*;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speaker.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluzManagerTest extends SpeakerTestBase {

    /**
     * Bits 40 and up need the long shift 1L, as an int shift only reaches bit 31; bit 40 lets the
     * test check a feature number with no named flag.
     */
    private static final long FEATURES = 1L << FeatureFlag.FOLDER | 1L << FeatureFlag.FMRADIO | 1L << 40;

    private void connect() {
        connect(new SpeakerStandIn(FEATURES));
    }

    /**
     * Folders added before connecting are listed in order as id:name starting at 16, the first
     * with mode command 0x101. Reconnecting with only the alarm bit gives alarm support and an
     * empty folder list.
     */
    @Test
    public void readyAfterTheFeaturesAndTheFolderList() {
        SpeakerStandIn standIn = new SpeakerStandIn(FEATURES);
        standIn.addMusicFolder("Rock");
        standIn.addMusicFolder("Jazz");
        connect(standIn);

        assertTrue(manager.isFeatureSupport(FeatureFlag.FOLDER));
        assertTrue(manager.isFeatureSupport(40));
        assertFalse(manager.isFeatureSupport(FeatureFlag.ALARM));
        List<FolderEntry> folders = manager.getMusicFolderList();
        assertEquals("[16:Rock, 17:Jazz]", folders.toString());
        assertEquals(0x101, folders.get(0).modeCommand);

        connect(new SpeakerStandIn(1L << FeatureFlag.ALARM));
        assertTrue(manager.isFeatureSupport(FeatureFlag.ALARM));
        assertTrue(manager.getMusicFolderList().isEmpty());
    }

    @Test
    public void globalListenersHearTheSpeaker() {
        connect();
        enterMode(FuncMode.CARD);
        // Card mode reports 16 as maximum volume; the second word of a volume event is the mute
        // flag, as switchMute shows in the next test.
        assertEquals(16, manager.getMaxVolume());
        awaitEvent("volume 8 false");
        manager.setOnHotplugChangedListener(new OnHotplugChangedListener() {
            @Override
            public void onCardChanged(boolean plugged) {
                events.add("card " + plugged);
            }

            @Override
            public void onUhostChanged(boolean plugged) {
                events.add("uhost " + plugged);
            }

            @Override
            public void onLineinChanged(boolean plugged) {
                events.add("linein " + plugged);
            }

            @Override
            public void onUSBSoundChanged(boolean plugged) {
                events.add("usbsound " + plugged);
            }

            @Override
            public void onAntennaChanged(boolean plugged) {
                events.add("antenna " + plugged);
            }
        });
        AtomicReference<CallbackListener> dialog = new AtomicReference<>();
        manager.setOnMessageListener(new OnMessageListener() {
            @Override
            public void onDialog(int id, int timeout, CallbackListener listener) {
                events.add("dialog " + id + " " + timeout);
                dialog.set(listener);
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onToast(int id) {
                events.add("toast " + id);
            }
        });
        awaitEvent("card false");

        speaker.setBattery(7, true);
        speaker.plugLinein(true);
        speaker.plugUsbSound(true);
        speaker.plugAntenna(true);
        speaker.plugUhost(true);
        awaitEvent("battery 7 true");
        awaitEvent("linein true");
        awaitEvent("usbsound true");
        awaitEvent("antenna true");
        awaitEvent("uhost true");
        assertTrue(manager.isContentChanged());
        speaker.plugCard(true);
        awaitEvent("card true");

        speaker.showDialog(12, 30);
        awaitEvent("dialog 12 30");
        // onPositive and onNegative arrive as choices 0 and 1, and onReceive(30) as the single
        // timeout; waiting on the timeout list covers the last of the three calls.
        dialog.get().onPositive();
        dialog.get().onNegative();
        dialog.get().onReceive(30);
        speaker.showToast(9);
        awaitEvent("toast 9");
        speaker.cancelDialog();
        awaitEvent("cancel");
        await("dialog replies", () -> speaker.dialogTimeouts.size() == 1);
        assertEquals("[0, 1]", speaker.dialogChoices.toString());
        assertEquals(30, (int) speaker.dialogTimeouts.get(0));
    }

    /**
     * Status requests stop in the background, checked over a 1500 ms window after a 500 ms settle,
     * and resume in the foreground.
     */
    @Test
    public void pollingFollowsTheForegroundAndGivesUpOnASilentSpeaker() {
        connect();
        await("polls", () -> speaker.statusRequests > 1);
        manager.setForeground(false);
        idle(500);
        int polls = speaker.statusRequests;
        idle(1500);
        assertEquals(polls, speaker.statusRequests);
        manager.setForeground(true);
        await("polls again", () -> speaker.statusRequests > polls);

        manager.setPollTimeoutAndMaxTimes(100, 2);
        speaker.setSilent(true);
        await("disconnect", () -> speaker.disconnected);
    }

    @Test
    public void globalCommandsReachTheSpeaker() {
        connect();
        enterMode(FuncMode.CARD);
        manager.setVolume(9);
        awaitEvent("volume 9 false");
        manager.switchMute();
        awaitEvent("volume 9 true");
        manager.setEQMode(EQMode.ROCK);
        awaitEvent("eq 6");
        manager.setEQParam(new int[]{-3, 0, 5});
        manager.setOnDAEChangedListener(new OnDAEChangedListener() {
            @Override
            public void onDAEOptionChanged(byte option) {
                events.add("dae option " + option);
            }

            @Override
            public void onDAEModeChanged(int mode) {
                events.add("dae mode " + mode);
            }
        });
        // Sending DAE EQ parameters sets the DAE EQ mode to USER, and the speaker reports DAE mode
        // 1.
        manager.setDAEEQParam(new int[]{2, -2});
        awaitEvent("dae mode 1");
        assertEquals(EQMode.USER, speaker.daeEqMode);
        assertArrayEquals(new int[]{2, -2}, speaker.daeEqParam);
        assertArrayEquals(new int[]{-3, 0, 5}, speaker.eqParam);
        manager.setDAEEQMode(EQMode.POP);
        await("dae eq mode", () -> speaker.daeEqMode == EQMode.POP);
        manager.setDAEOption((byte) (DAEOption.VBASS | DAEOption.PEQ));
        // The option is logged as a signed byte, so flags that set the top bit print as a negative
        // number.
        awaitEvent("dae option -120");
        awaitEvent("dae mode 2");
        manager.setDAENoDigitalSound();
        // Comparing lastIndexOf with indexOf waits for a dae mode 0 that comes after dae mode 2.
        await("dae none", () -> events.lastIndexOf("dae mode 0") > events.indexOf("dae mode 2"));
        manager.setMode(FuncMode.RADIO);
        awaitEvent("mode 4");

        Calendar calendar = Calendar.getInstance();
        calendar.set(2027, Calendar.MARCH, 4, 5, 6, 7);
        manager.setSystemTime(calendar);
        await("time", () -> speaker.systemTime != null);
        assertArrayEquals(new int[]{2027, 3, 4, 5, 6, 7}, speaker.systemTime);
        manager.setSystemTime();
        // Only the year is compared, as the other fields of the current clock can move between
        // send and check.
        await("now", () -> speaker.systemTime[0] == Calendar.getInstance().get(Calendar.YEAR));

        // A 60 s sync interval leaves no status request in a 3 s window; then 400 ms and
        // foreground are set again.
        manager.setStateSyncInterval(60000);
        idle(1000);
        int polls = speaker.statusRequests;
        idle(3000);
        assertEquals(polls, speaker.statusRequests);
        manager.setStateSyncInterval(400);
        manager.setForeground(true);
    }

    /**
     * In SECURITY mode both directions carry uppercase hex text lines ending in a newline, checked
     * on the bytes added since the switch. In NORMAL mode the next request starts with the raw
     * byte 0x5A, which is not a hex digit.
     */
    @Test
    public void securityTransferModeSendsFramesAsHexLines() {
        connect();
        enterMode(FuncMode.CARD);
        manager.setTransferMode(TransferMode.SECURITY);
        int sent = speaker.appWrote().length;
        idle(1000);
        int answered = speaker.speakerWrote().length;
        manager.setVolume(11);
        awaitEvent("volume 11 false");
        String request = new String(speaker.appWrote(), sent, speaker.appWrote().length - sent, StandardCharsets.US_ASCII);
        byte[] answers = speaker.speakerWrote();
        String answer = new String(answers, answered, answers.length - answered, StandardCharsets.US_ASCII);
        assertTrue(request, request.matches("(?s)([0-9A-F]+\n)+"));
        assertTrue(answer, answer.matches("(?s)([0-9A-F]+\n)+"));

        manager.setTransferMode(TransferMode.NORMAL);
        idle(1000);
        int binary = speaker.appWrote().length;
        manager.setVolume(12);
        awaitEvent("volume 12 false");
        assertEquals(0x5A, speaker.appWrote()[binary]);
    }

    @Test
    public void customCommandsAndDataComeBack() {
        connect();
        manager.setOnCustomCommandListener((what, arg1, arg2, data) -> events.add("command " + what + " " + arg1 + " " + arg2 + " " + new String(data)));
        int key = BluzManager.buildKey(CommandType.APP, 30);
        manager.sendCustomCommand(key, 1, 2, "hi".getBytes());
        awaitEvent("command " + key + " 1 2 hi");
        assertArrayEquals(new int[]{key, 1, 2}, speaker.customCommands.get(0));

        OnCustomDataListener first = data -> events.add("first " + new String(data));
        manager.addOnCustomDataListener(first);
        manager.addOnCustomDataListener(data -> events.add("second " + new String(data)));
        assertTrue(manager.removeOnCustomDataListener(first));
        manager.sendCustomData("one".getBytes());
        awaitEvent("second one");
        manager.setOnCustomDataListener(data -> events.add("third " + new String(data)));
        manager.sendCustomData("two".getBytes());
        awaitEvent("third two");
        idle(200);
        assertFalse(events.toString(), events.contains("first one") || events.contains("second two"));
        assertEquals("two", new String(speaker.customData.get(1)));
    }

    /**
     * A repeat getRadioManager in the same mode returns the cached object and still calls its new
     * listener, while a mode change gives a new one. release stops polling and ends two
     * Protocol.Client reader threads.
     */
    @Test
    public void aModeChangeDropsTheSubManagersAndReleaseStopsEverything() {
        SpeakerStandIn standIn = new SpeakerStandIn(FEATURES);
        standIn.addStation(0, 88000);
        connect(standIn);
        enterMode(FuncMode.RADIO);
        manager.getAlarmManager(() -> events.add("alarm ready"));
        IRadioManager radio = manager.getRadioManager(() -> events.add("radio ready"));
        // Both load before the main looper runs; the newest listener hears ready once.
        sleep(500);
        awaitEvent("radio ready");
        assertSame(radio, manager.getRadioManager(() -> events.add("radio ready again")));
        awaitEvent("radio ready again");
        manager.setMode(FuncMode.LINEIN);
        awaitEvent("mode 3");
        assertNotSame(radio, manager.getRadioManager(() -> { }));

        // Counted before release so the later check can look for exactly two fewer.
        long readers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Protocol.Client")).count();
        manager.release();
        idle(500);
        int polls = speaker.statusRequests;
        idle(2000);
        assertEquals(polls, speaker.statusRequests);
        // The app's reader stops, and the stand-in's with it once the app's end is closed.
        await("readers stop", () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Protocol.Client")).count() == readers - 2);
        manager = null;
    }
}
