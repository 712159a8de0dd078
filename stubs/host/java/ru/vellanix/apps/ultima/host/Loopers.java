/*
 * Drives Robolectric's paused main looper and fake clock while real threads (ExoPlayer, sockets, Rx) work.
 */
package ru.vellanix.apps.ultima.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Loopers {
    private Loopers() {
    }

    /** Advances the fake clock in 10 ms steps until {@code cond} holds; fails after {@code maxWallMs} of real time. */
    public static void runUntil(String what, BooleanSupplier cond, long maxWallMs) throws InterruptedException {
        final long start = System.currentTimeMillis();
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() - start > maxWallMs) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    /** Lets {@code fakeMs} of fake time pass in 10 ms steps, giving real threads a little wall time per step. */
    public static void runFor(long fakeMs) throws InterruptedException {
        for (long t = 0; t < fakeMs; t += 10) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(3);
    }
}
