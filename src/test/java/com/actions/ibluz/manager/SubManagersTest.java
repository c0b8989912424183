/*
 * Exercises the music, radio, alarm, aux, record and USound managers end to end. Each test fills a
 * SpeakerStandIn with songs, stations or alarms, connects and switches mode. It then fetches a
 * sub-manager whose ready callback posts an event, issues commands, and awaits the event strings
 * its listeners record. Where an expected string may already be in events from an earlier step,
 * the list is cleared first so the await needs a fresh answer.
 */
package com.actions.ibluz.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.actions.ibluz.manager.BluzManagerData.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speaker.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SubManagersTest extends SpeakerTestBase {

    private static SpeakerStandIn.Song song(String name, String lyric) {
        // Every song gets 200000 as its duration, which getDuration reports for the first song. A
        // null lyric gives a song without one.
        return new SpeakerStandIn.Song(name, "Title " + name, "Artist", "Album", "Pop", lyric, 200000);
    }

    @Test
    public void musicPlaysBrowsesAndReportsItsSongs() {
        SpeakerStandIn standIn = new SpeakerStandIn(0);
        // Songs are numbered across folders in the order added: Road holds 1 and 2, Home holds 3.
        // Entry strings, pages and folder ranges all carry these numbers.
        standIn.addRemoteFolder("Road", song("one.mp3", "la la"), song("two.wma", null));
        standIn.addRemoteFolder("Home", song("three.flac", null));
        connect(standIn);
        enterMode(FuncMode.CARD);
        IMusicManager music = manager.getMusicManager(() -> events.add("music ready"));
        music.setOnMusicUIChangedListener(new OnMusicUIChangedListener() {
            @Override
            public void onStateChanged(int state) {
                events.add("state " + state);
            }

            @Override
            public void onLoopChanged(int mode) {
                events.add("loop " + mode);
            }
        });
        music.setOnMusicEntryChangedListener(entry -> events.add("song " + entry));
        awaitEvent("music ready");
        // The boolean after the genre follows whether the song was given a lyric: true for
        // one.mp3, false for the others. The last field is the song's number.
        awaitEvent("song MP3:one.mp3:Title one.mp3:Artist:Album:Pop:true:1");
        awaitEvent("state 2");
        // Three songs across both folders.
        assertEquals(3, music.getPListSize());
        assertEquals(200000, music.getDuration());

        music.play();
        awaitEvent("state 1");
        // A real pause plus looper time so the play position has moved past zero.
        sleep(300);
        idle(500);
        assertTrue(String.valueOf(music.getCurrentPosition()), music.getCurrentPosition() > 0);
        music.next();
        awaitEvent("song WMA:two.wma:Title two.wma:Artist:Album:Pop:false:2");
        // Cleared because song 1's entry is already in events and the next await needs a new
        // report of it.
        events.clear();
        music.previous();
        awaitEvent("song MP3:one.mp3:Title one.mp3:Artist:Album:Pop:true:1");
        music.select(3);
        awaitEvent("song FLAC:three.flac:Title three.flac:Artist:Album:Pop:false:3");
        events.clear();
        music.pause();
        awaitEvent("state 2");
        music.setLoopMode(LoopMode.SHUFFLE);
        awaitEvent("loop 3");

        // Offsets start at 0, so offset 2 with count 2 yields only song 3. Both requests are in
        // flight together and each callback tags its own answer.
        music.getPList(2, 2, list -> events.add("page 2 " + list));
        music.getPList(0, 2, list -> events.add("page 0 " + list));
        awaitEvent("page 0 [1:MP3:one.mp3:Title one.mp3:Artist:Album:Pop, 2:WMA:two.wma:Title two.wma:Artist:Album:Pop]");
        awaitEvent("page 2 [3:FLAC:three.flac:Title three.flac:Artist:Album:Pop]");
        music.setPList(new short[]{3, 1});
        // The play list reaches the speaker as song numbers.
        await("plist", () -> speaker.playList.toString().equals("[3, 1]"));
        events.clear();
        music.next();
        // With song 3 current and the play list [3, 1], next moves to song 1.
        awaitEvent("song MP3:one.mp3:Title one.mp3:Artist:Album:Pop:true:1");

        music.getRemoteMusicFolders(1, 5, folders -> events.add("folders 1 " + folders));
        music.getRemoteMusicFolders(0, 5, folders -> events.add("folders 0 " + folders));
        // Each folder shows its first and last song number, then its name. Starting at folder 1
        // skips Road.
        awaitEvent("folders 0 [1:2:Road, 3:3:Home]");
        awaitEvent("folders 1 [3:3:Home]");
        AtomicReference<byte[]> lyric = new AtomicReference<>();
        music.getLyric(lyric::set);
        await("lyric", () -> lyric.get() != null);
        // The lyric arrives as UTF-8 bytes.
        assertEquals("la la", new String(lyric.get(), StandardCharsets.UTF_8));
        OnRemoteMusicFoldersStatusListener status = new OnRemoteMusicFoldersStatusListener() {
            @Override
            public void onSuccess(RemoteMusicFoldersStatus status) {
                events.add("status" + status);
            }

            @Override
            public void onFail(int reason) {
                events.add("fail " + reason);
            }
        };
        music.getRemoteMusicFoldersStatus(status);
        awaitEvent("status showWay :1 totalFolderNum :2 contentChangeId :1 macAddress [00:1A:7D:DA:71:13 ] scanStatus :1");
        // Once the speaker is set silent, the status request fails with reason -1.
        speaker.setSilent(true);
        music.getRemoteMusicFoldersStatus(status);
        awaitEvent("fail -1");
    }

    @Test
    public void radioScansSelectsAndChangesBand() {
        SpeakerStandIn standIn = new SpeakerStandIn(0);
        // Stations for two bands. getList shows only the CHINA_USA ones, and the listener then
        // reports band 0.
        standIn.addStation(RadioBand.CHINA_USA, 87500);
        standIn.addStation(RadioBand.CHINA_USA, 101700);
        standIn.addStation(RadioBand.JAPAN, 76000);
        connect(standIn);
        enterMode(FuncMode.RADIO);
        IRadioManager radio = manager.getRadioManager(() -> events.add("radio ready"));
        awaitEvent("radio ready");
        assertEquals("[87500:null, 101700:null]", radio.getList().toString());
        radio.setOnRadioUIChangedListener(new OnRadioUIChangedListener() {
            @Override
            public void onStateChanged(int state) {
                events.add("state " + state);
            }

            @Override
            public void onChannelChanged(int channel) {
                events.add("channel " + channel);
            }

            @Override
            public void onBandChanged(int band) {
                events.add("band " + band);
            }
        });
        radio.setOnScanCompletionListener(list -> events.add("scanned " + list));
        awaitEvent("band 0");

        radio.select(101700);
        awaitEvent("channel 101700");
        assertEquals(101700, radio.getCurrentChannel());
        awaitEvent("state 2");
        radio.switchMute();
        awaitEvent("state 1");
        // A finished scan reports the station list and then tunes the first station, 87500.
        radio.scan();
        awaitEvent("state 3");
        awaitEvent("scanned [87500:null, 101700:null]");
        awaitEvent("channel 87500");
        radio.select(101700);
        awaitEvent("channel 101700");
        // Cleared so the second scan's state and list are awaited afresh.
        events.clear();
        radio.scan();
        awaitEvent("state 3");
        radio.cancelScan();
        awaitEvent("scanned [87500:null, 101700:null]");
        // A cancelled scan still reports the list but does not retune to the first station.
        assertTrue(events.toString(), !events.contains("channel 87500"));

        radio.setBand(RadioBand.JAPAN);
        awaitEvent("band 1");
        // Changing band delivers the new band's scan list before the band change itself.
        assertTrue(events.toString(), events.indexOf("scanned [76000:null]") < events.indexOf("band 1"));
        assertEquals("[76000:null]", radio.getList().toString());
        awaitEvent("channel 76000");
    }

    @Test
    public void alarmsAreListedSetAndRemoved() {
        SpeakerStandIn standIn = new SpeakerStandIn(0);
        AlarmEntry morning = new AlarmEntry();
        morning.index = 1;
        // The non-ASCII title must come back from the speaker unchanged.
        morning.title = "Morgen \u00e9t\u00e9";
        morning.hour = 7;
        morning.minute = 30;
        // Slots 0 and 4 of repeat are set and must read back set, with slot 1 clear.
        morning.repeat[0] = true;
        morning.repeat[4] = true;
        morning.ringType = RingSource.INTERNAL;
        morning.ringId = 2;
        standIn.addAlarm(morning);
        standIn.addRing(RingSource.INTERNAL, "Bell");
        standIn.addRing(RingSource.CARD, "song.mp3");
        standIn.addRing(RingSource.INTERNAL, "Bird");
        standIn.addRingFolder("Rings");
        connect(standIn);
        IAlarmManager alarms = manager.getAlarmManager(() -> events.add("alarm ready"));
        awaitEvent("alarm ready");
        assertEquals(1, alarms.getList().size());
        AlarmEntry read = alarms.getList().get(0);
        assertTrue(read.toString(), read.toString().startsWith("true:1:Morgen \u00e9t\u00e9:7:30:"));
        assertTrue(read.repeat[0] && read.repeat[4] && !read.repeat[1]);
        assertEquals(2, read.ringId);
        await("rings", () -> alarms.getRingList().size() == 3 && alarms.getRingFolderList().size() == 1);
        List<RingEntry> rings = alarms.getRingList();
        // Ids count within each source: Bell and Bird are internal 1 and 2, and song.mp3 is card
        // ring 1.
        assertEquals("1 1 2", rings.get(0).id + " " + rings.get(1).id + " " + rings.get(2).id);
        // The text form starts with 3, which matches Bird's position among all three rings, not
        // its id 2.
        assertEquals("3:Bird", rings.get(2).toString());
        assertEquals("1:Rings", alarms.getRingFolderList().get(0).toString());

        AlarmEntry evening = new AlarmEntry();
        evening.index = 2;
        evening.title = "Evening";
        evening.hour = 21;
        alarms.set(evening);
        read.hour = 8;
        read.state = false;
        alarms.set(read);
        // The new evening alarm is stored first on the speaker and the edited morning alarm
        // second.
        await("set", () -> speaker.alarms.size() == 2 && speaker.alarms.get(0).hour == 21);
        assertEquals(2, alarms.getList().size());
        // The edit turned the alarm's state off and moved it to 8:30.
        assertTrue(speaker.alarms.get(1).toString().startsWith("false:1:Morgen \u00e9t\u00e9:8:30:"));
        alarms.remove(evening);
        await("removed", () -> speaker.alarms.size() == 1);
        alarms.removeAll();
        await("all removed", () -> speaker.alarms.isEmpty());
        assertTrue(alarms.getList().isEmpty());

        alarms.setOnAlarmUIChangedListener(state -> events.add("alarm " + state));
        // Ringing on the speaker side reports state 1, and snooze and off each report a new state.
        speaker.ringAlarm();
        awaitEvent("alarm 1");
        alarms.snooze();
        awaitEvent("alarm 2");
        alarms.off();
        awaitEvent("alarm 0");
        alarms.setSnoozeMessage(10, 4, 45);
        // The snooze values set just above come back unchanged.
        alarms.getSnoozeMessage((time, count, overtime) -> events.add("snooze " + time + " " + count + " " + overtime));
        awaitEvent("snooze 10 4 45");
    }

    @Test
    public void auxRecordAndUSoundFollowTheirCommands() {
        connect(new SpeakerStandIn(0));
        enterMode(FuncMode.LINEIN);
        IAuxManager aux = manager.getAuxManager(() -> events.add("aux ready"));
        awaitEvent("aux ready");
        aux.setOnAuxUIChangedListener(state -> events.add("aux " + state));
        // The aux listener reports a state as soon as it is set, with no command sent.
        awaitEvent("aux 1");
        aux.mute();
        awaitEvent("aux 2");

        manager.setMode(FuncMode.CARDREC);
        // The mode listener set by enterMode still records this switch.
        awaitEvent("mode 13");
        IRecordManager record = manager.getRecordManager(() -> events.add("record ready"));
        awaitEvent("record ready");
        record.setOnRecordUIChangedListener(new OnRecordUIChangedListener() {
            @Override
            public void onStateChanged(int state) {
                events.add("record " + state);
            }

            @Override
            public void onRecordTimeChanged(int hour, int minute, int second) {
                events.add("time " + hour + ":" + minute + ":" + second);
            }
        });
        awaitEvent("record 2");
        record.recStart();
        awaitEvent("record 0");
        // Waits one real second so the recording time reaches 0:0:1.
        sleep(1100);
        awaitEvent("time 0:0:1");
        record.recPause();
        awaitEvent("record 1");
        events.clear();
        record.recStop();
        awaitEvent("record 2");

        manager.setMode(FuncMode.USOUND);
        awaitEvent("mode 5");
        IUSoundManager usound = manager.getUSoundManager(() -> events.add("usound ready"));
        awaitEvent("usound ready");
        usound.setOnUSoundUIChangedListener(state -> events.add("usound " + state));
        awaitEvent("usound 0");
        usound.play();
        awaitEvent("usound 1");
        // Cleared between steps because each expected state already appears in events.
        events.clear();
        usound.pause();
        awaitEvent("usound 0");
        events.clear();
        usound.next();
        awaitEvent("usound 1");
        usound.pause();
        awaitEvent("usound 0");
        events.clear();
        usound.previous();
        awaitEvent("usound 1");
    }
}
