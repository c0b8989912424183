/*
 * Tests OTAUpdater in two setups. In one it is connected through a BluzManager: frames travel as
 * custom data to the SpeakerStandIn and answers come back through onReceive. In the other it
 * stands alone: sent frames are captured in a list and hand-built answer packets are fed to
 * onReceive. The recorder listener turns progress, errors and completion into event strings, and
 * frames are told apart by the key read as a short at byte 4.
 */
package com.actions.ibluz.ota.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.actions.ibluz.manager.BluzManagerData.CommandType;
import com.actions.ibluz.manager.SpeakerTestBase;

import firmware.OtaImages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import merge.HexDump;
import merge.MergeUtils;
import merge.OtaPacket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speaker.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class OTAUpdaterTest extends SpeakerTestBase {

    /**
     * Keys of the frames the updater sends, built from a command type and number, so captured
     * frames can be counted by kind.
     */
    private static final int SHAKE = OtaPacket.buildKey(CommandType.SET, 112);
    private static final int CHECK_STATE = OtaPacket.buildKey(CommandType.QUE, 113);
    private static final int PACKAGE = OtaPacket.buildKey(CommandType.SET, 113);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Split into 512-byte packages these give 3 for part 1 (512, 512 and 276 bytes) and 1 for part
     * 2.
     */
    private final byte[] part1 = OtaImages.pattern(1300, 1);
    private final byte[] part2 = OtaImages.pattern(512, 2);
    private final List<byte[]> sent = Collections.synchronizedList(new ArrayList<>());

    private final OnUpdateListener recorder = new OnUpdateListener() {
        @Override
        public void onUpdateProgress(int currentPack, int packCount, int partId) {
            events.add("progress " + currentPack + "/" + packCount + " of " + partId);
        }

        @Override
        public void onUpdateError(int errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public void onUpdateComplete() {
            events.add("complete");
        }
    };

    /**
     * Writes a fresh image with security magic "DMA-" holding both parts, and wires the recorder
     * as listener.
     */
    private Update.Builder image() throws IOException {
        return new Update.Builder().listener(recorder)
                .addFirmware(OtaImages.write(tmp.newFile(), "DMA-", part1, part2).getPath());
    }

    /**
     * An updater whose frames go to the speaker stand-in as the connection's custom data.
     */
    private OTAUpdater connected() {
        connect(new SpeakerStandIn(0));
        OTAUpdater updater = new OTAUpdater(RuntimeEnvironment.getApplication(), manager::sendCustomData);
        // Answers from the speaker reach the updater only through this listener.
        manager.addOnCustomDataListener(updater::onReceive);
        return updater;
    }

    @Test
    public void firmwareVersionComesWithOrWithoutAModuleNumber() {
        OTAUpdater updater = connected();
        updater.getFirmWareVersion((version, module) -> events.add("version " + version + " " + module));
        awaitEvent("version V1.0 MOD-0042");
        // Without a module number the version callback gets UNKNOWN.
        speaker.moduleNum = null;
        speaker.firmwareVersion = "V2.1";
        updater.getFirmWareVersion((version, module) -> events.add("version " + version + " " + module));
        awaitEvent("version V2.1 UNKNOWN");
    }

    @Test
    public void anUpdateSendsEveryPartToTheSpeaker() throws Exception {
        File a = tmp.newFile("alarm1.mp3");
        Files.write(a.toPath(), OtaImages.pattern(700, 3));
        File b = tmp.newFile("alarm2.mp3");
        Files.write(b.toPath(), OtaImages.pattern(100, 4));
        // Two files merged into one data file, sent as part 0x10 and reported as part 16.
        String merged = MergeUtils.mergeFiles2(tmp.newFolder().getPath(), Arrays.asList(a.getPath(), b.getPath()));
        byte[] data = Files.readAllBytes(new File(merged).toPath());
        OTAUpdater updater = connected();

        updater.startUpdate(image().addFile((byte) 0x10, merged).build());

        awaitEvent("complete");
        List<String> expected = new ArrayList<>(Arrays.asList("progress 0/3 of 1", "progress 1/3 of 1",
                "progress 2/3 of 1", "progress 0/1 of 2"));
        // One progress step per full 512 bytes of the merged data.
        for (int i = 0; i < data.length / 512; i++) {
            expected.add("progress " + i + "/" + data.length / 512 + " of 16");
        }
        expected.add("complete");
        // Progress counts from 0 within each part, parts follow as 1, 2, then 16, and complete
        // comes once at the end.
        assertEquals(expected, events);
        assertArrayEquals(part1, speaker.updatedParts.get((byte) 1));
        assertArrayEquals(part2, speaker.updatedParts.get((byte) 2));
        assertArrayEquals(data, speaker.updatedParts.get((byte) 0x10));
        // The image's 40-byte security block reaches the speaker whole.
        assertEquals(40, speaker.verifyData.length);
        assertEquals((byte) 0xC0, speaker.verifyData[0]);
        assertFalse(updater.isUpdating());
    }

    @Test
    public void suspendStopsTheExchangeAndCommandsReachTheSpeaker() throws Exception {
        OTAUpdater updater = connected();
        // Once any event has been recorded, each later frame from the speaker suspends the update,
        // so only the first progress event appears.
        manager.addOnCustomDataListener(frame -> {
            if (!events.isEmpty()) {
                updater.suspendUpdate();
            }
        });
        updater.startUpdate(image().build());
        awaitEvent("progress 0/3 of 1");
        // Three seconds of looper time show that no further progress follows the suspend.
        idle(3000);
        assertEquals("[progress 0/3 of 1]", events.toString());
        assertFalse(updater.isUpdating());

        // These commands still reach the speaker after a suspended update.
        updater.confirmUpdateAndReboot();
        updater.resetMachineData();
        updater.updateVram(new byte[]{1, 2, 3});
        await("commands", () -> speaker.rebootConfirmed && speaker.machineReset && speaker.vram != null);
        assertArrayEquals(new byte[]{1, 2, 3}, speaker.vram);
        updater.release();
    }

    /**
     * Handshake answer with the state in the first byte of a 16-byte payload.
     */
    private static byte[] shakeAnswer(int state) {
        byte[] payload = new byte[16];
        payload[0] = (byte) state;
        return OtaPacket.buildPacket(OtaPacket.buildKey(CommandType.ANS, 114), 0, 0, payload);
    }

    /**
     * State answer: package number as a short at 8, part id at 10, state at 11.
     */
    private static byte[] stateAnswer(int packageNum, int partId, int state) {
        byte[] payload = new byte[12];
        HexDump.NumberBytes.putShort(payload, 8, (short) packageNum);
        payload[10] = (byte) partId;
        payload[11] = (byte) state;
        return OtaPacket.buildPacket(OtaPacket.buildKey(CommandType.ANS, 113), 0, 0, payload);
    }

    /**
     * Holds the lock because streaming over a synchronized list requires the caller to hold it.
     */
    private int count(int key) {
        synchronized (sent) {
            return (int) sent.stream().filter(f -> HexDump.ByteUtils.readShort(f, 4) == key).count();
        }
    }

    private byte[] last() {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void theUpdaterFollowsWhatTheSpeakerAnswers() throws Exception {
        // Frames go into sent and nothing answers, so each step below is driven by hand.
        OTAUpdater updater = new OTAUpdater(RuntimeEnvironment.getApplication(), sent::add);
        updater.startUpdate(image().build());
        // Starting sends one handshake frame and ends with a 114 query.
        assertEquals(1, count(SHAKE));
        assertEquals(OtaPacket.buildKey(CommandType.QUE, 114), HexDump.ByteUtils.readShort(last(), 4));

        updater.onReceive(shakeAnswer(0));
        updater.onReceive(shakeAnswer(1));
        // Answers 0 and 1 each make the updater send the handshake again, three in all.
        assertEquals(3, count(SHAKE));
        assertEquals(1, sent.get(sent.size() - 3)[OtaPacket.HEADER_LENGTH]);
        // Answers 3, 4 and 6 give errors 1, 2 and 5.
        updater.onReceive(shakeAnswer(3));
        updater.onReceive(shakeAnswer(4));
        updater.onReceive(shakeAnswer(6));
        assertEquals("[error 1, error 2, error 5]", events.toString());

        // Answer 5 starts the update and asks for the speaker's state.
        updater.onReceive(shakeAnswer(5));
        assertTrue(updater.isUpdating());
        assertEquals(1, count(CHECK_STATE));
        // The state names package 2 of part 1, so the updater sends bytes 1024 to 1300 (276 bytes
        // from frame offset 16), then queries the state again.
        updater.onReceive(stateAnswer(2, 1, 0));
        assertEquals(1, count(PACKAGE));
        assertArrayEquals(Arrays.copyOfRange(part1, 1024, 1300), Arrays.copyOfRange(sent.get(sent.size() - 2), 16, 16 + 276));
        assertEquals(2, count(CHECK_STATE));

        // A changed first byte or a changed key byte makes the frame ignored: no package and no
        // new event.
        byte[] wrongHead = stateAnswer(0, 1, 1);
        wrongHead[0] = 0x11;
        byte[] wrongKey = stateAnswer(0, 1, 1);
        wrongKey[5] = 0x01;
        updater.onReceive(wrongHead);
        updater.onReceive(wrongKey);
        assertEquals(1, count(PACKAGE));
        assertEquals(3, events.size());

        // After 2100 ms of looper time with no answer, the state query is sent again.
        idle(2100);
        assertEquals(3, count(CHECK_STATE));
        // State 3 stops the update with error 4, and the repeated query stops too.
        updater.onReceive(stateAnswer(2, 1, 3));
        assertEquals("error 4", events.get(3));
        assertFalse(updater.isUpdating());
        idle(2100);
        assertEquals(3, count(CHECK_STATE));

        // Handshake answer 2 sends a state query even after the update stopped.
        updater.onReceive(shakeAnswer(2));
        assertEquals(4, count(CHECK_STATE));

        // A payload too short to hold the state ends the update with ERROR_UNKNOWN.
        updater.onReceive(OtaPacket.buildPacket(OtaPacket.buildKey(CommandType.ANS, 113), 0, 0, new byte[2]));
        assertEquals("error " + OTAUpdater.ERROR_UNKNOWN, events.get(4));
        assertFalse(updater.isUpdating());
    }
}
