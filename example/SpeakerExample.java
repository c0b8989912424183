/*
 * Drives the library end to end against a SpeakerStandIn. It seeds the speaker with a folder of
 * two songs, two radio stations and one alarm, connects, and then works through volume, the music
 * playlist, radio channels and alarms. Each manager is fetched with a ready listener that appends
 * to events, and the code waits for that entry before using the manager. It then merges two
 * temporary files with MergeUtils and sends the result, along with a firmware file, through
 * OTAUpdater. The updater's outgoing bytes go through manager.sendCustomData, and its incoming
 * bytes arrive through the custom data listener.
 */
import com.actions.ibluz.manager.BluzManagerData.*;
import com.actions.ibluz.manager.IAlarmManager;
import com.actions.ibluz.manager.IMusicManager;
import com.actions.ibluz.manager.IRadioManager;
import com.actions.ibluz.manager.SpeakerTestBase;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.OnUpdateListener;
import com.actions.ibluz.ota.updater.Update;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import merge.MergeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import speaker.SpeakerStandIn;

/**
 * The library as an app uses it, with the speaker stand-in as the connected speaker. Robolectric
 * hosts it: run it with mvn -B -q test -Dtest=SpeakerExample.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerExample extends SpeakerTestBase {

    @Test
    public void run() throws Exception {
        // The feature mask has one bit set at each FeatureFlag position; shifting a long keeps the
        // shift valid for flag positions above 31.
        SpeakerStandIn speaker = new SpeakerStandIn(1L << FeatureFlag.FMRADIO | 1L << FeatureFlag.ALARM);
        speaker.addRemoteFolder("Favourites",
                new SpeakerStandIn.Song("intro.mp3", "Intro", "The Band", "First", "Rock", null, 95000),
                new SpeakerStandIn.Song("ballad.flac", "Ballad", "The Band", "First", "Rock", "la la", 241000));
        speaker.addStation(RadioBand.CHINA_USA, 93100);
        speaker.addStation(RadioBand.CHINA_USA, 104300);
        AlarmEntry alarm = new AlarmEntry();
        alarm.index = 1;
        alarm.title = "Wake up";
        alarm.hour = 6;
        alarm.minute = 45;
        speaker.addAlarm(alarm);

        // Connect first: every manager call below goes through this connection.
        connect(speaker);
        System.out.println("ready, radio supported: " + manager.isFeatureSupport(FeatureFlag.FMRADIO));
        enterMode(FuncMode.CARD);
        manager.setVolume(12);
        // The string must match exactly what the global listener writes for the new volume.
        awaitEvent("volume 12 false");
        System.out.println("global listener: " + events);

        // The listener only appends "music ready"; the awaitEvent that follows holds back any use
        // of music until that entry appears.
        IMusicManager music = manager.getMusicManager(() -> events.add("music ready"));
        awaitEvent("music ready");
        // Asks for up to ten entries from index 0; the answer's own count decides how many come
        // back, here at most the two seeded songs.
        music.getPList(0, 10, list -> events.add("playlist " + list));
        // Checks the newest entry rather than a fixed string, because the listener puts the whole
        // list into the text.
        await("playlist", () -> events.get(events.size() - 1).startsWith("playlist"));
        System.out.println(events.get(events.size() - 1));

        // The mode is switched before the radio manager is fetched, with the same ready-then-use
        // order as for music.
        enterMode(FuncMode.RADIO);
        IRadioManager radio = manager.getRadioManager(() -> events.add("radio ready"));
        awaitEvent("radio ready");
        System.out.println("radio channels: " + radio.getList());
        IAlarmManager alarms = manager.getAlarmManager(() -> events.add("alarms ready"));
        awaitEvent("alarms ready");
        for (AlarmEntry entry : alarms.getList()) {
            // Hours and minutes are zero-padded to two digits, so hour 6 and minute 45 print as
            // 06:45.
            System.out.printf("alarm %d \"%s\" at %02d:%02d, %s%n", entry.index, entry.title, entry.hour, entry.minute, entry.state ? "on" : "off");
        }

        File dir = Files.createTempDirectory("example").toFile();
        File ring = new File(dir, "ring.mp3");
        Files.write(ring.toPath(), "a short ring".getBytes());
        File chime = new File(dir, "chime.wav");
        // The chime file holds 600 zero bytes, so the merged size can be checked against the two
        // inputs.
        Files.write(chime.toPath(), new byte[600]);
        String merged = MergeUtils.mergeFiles2(dir.getPath(), Arrays.asList(ring.getPath(), chime.getPath()));
        System.out.println("merged " + new File(merged).length() + " bytes into " + merged);

        // Clearing here makes the first entry after startUpdate the update listener's own, either
        // an error or completion.
        events.clear();
        // The updater sends through manager.sendCustomData, and the next line routes the speaker's
        // replies to onReceive; both links must exist before startUpdate.
        OTAUpdater updater = new OTAUpdater(RuntimeEnvironment.getApplication(), manager::sendCustomData);
        manager.addOnCustomDataListener(updater::onReceive);
        // The merged file goes out as part id 0x10, next to the firmware image.
        Update update = new Update.Builder().addFirmware("example/sample.OTA").addFile((byte) 0x10, merged)
                .listener(new OnUpdateListener() {
                    @Override
                    public void onUpdateProgress(int currentPack, int packCount, int partId) {
                        // currentPack counts from zero, so the first package of five prints as
                        // "package 1 of 5".
                        System.out.println("update part " + partId + ": package " + (currentPack + 1) + " of " + packCount);
                    }

                    @Override
                    public void onUpdateError(int errorCode) {
                        events.add("update error " + errorCode);
                    }

                    @Override
                    public void onUpdateComplete() {
                        events.add("update complete");
                    }
                }).build();
        System.out.println("updating to " + update.getFileVersion() + " for " + update.getModuleNum());
        updater.startUpdate(update);
        // Waits for either onUpdateError or onUpdateComplete, whichever adds the first entry.
        await("the update's end", () -> !events.isEmpty());
        System.out.println(events.get(0));
    }
}
