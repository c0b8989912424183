/*
 * Base for tests that drive a BluzManager against a SpeakerStandIn. connect builds the manager and
 * blocks until its ready callback runs. Listeners append strings to the shared events list, and
 * await polls a condition while advancing the main looper, failing the test if the condition never
 * holds. connect must run before enterMode or any use of manager.
 */
package com.actions.ibluz.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import speaker.SpeakerStandIn;

/**
 * Connects a BluzManager to a speaker stand-in as an app does, and waits for what the library
 * answers from its reader thread while the main looper's clock moves on.
 */
public abstract class SpeakerTestBase {

    /**
     * Synchronized because listener callbacks may append from a thread other than the test's.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<>());
    protected SpeakerStandIn speaker;
    protected BluzManager manager;

    protected void connect(SpeakerStandIn standIn) {
        speaker = standIn;
        AtomicBoolean ready = new AtomicBoolean();
        manager = new BluzManager(RuntimeEnvironment.getApplication(), speaker, () -> ready.set(true));
        // Fails with an assertion error if the ready callback never runs.
        await("ready", ready::get);
    }

    @After
    public void releaseManager() {
        // Null when a test never called connect.
        if (manager != null) {
            manager.release();
        }
    }

    protected static void idle(int millis) {
        // Steps the looper clock in 20 ms slices, with a 2 ms real pause each so the reader thread
        // can answer. A value below 20 does nothing, and 2100 gives 105 slices.
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(2);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static void await(String what, BooleanSupplier done) {
        // At most 1500 rounds of 20 ms: 30 s of looper time and about 3 s of real sleeping before
        // the final check fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    protected void awaitEvent(String event) {
        // The current events go into the failure message.
        await(event + " in " + events, () -> events.contains(event));
    }

    /**
     * Sets a listener that reports the mode, and waits for the speaker to be in the mode.
     */
    protected void enterMode(int mode) {
        manager.setOnGlobalUIChangedListener(new BluzManagerData.OnGlobalUIChangedListener() {
            @Override
            public void onBatteryChanged(int level, boolean charging) {
                events.add("battery " + level + " " + charging);
            }

            @Override
            public void onModeChanged(int mode) {
                events.add("mode " + mode);
            }

            @Override
            public void onVolumeChanged(int volume, boolean isMax) {
                events.add("volume " + volume + " " + isMax);
            }

            @Override
            public void onEQChanged(int mode) {
                events.add("eq " + mode);
            }
        });
        // The listener stays set, so later setMode calls in a test also land in events.
        manager.setMode(mode);
        awaitEvent("mode " + mode);
    }
}
