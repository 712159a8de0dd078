/*
 * Keeps an estimate of server time as an offset from SystemClock.elapsedRealtime, so the estimate
 * keeps advancing correctly even if the device wall clock is changed. The offset lives in an
 * AtomicLong, so threads can set and read it without locking.
 */
package ru.vellanix.core.time;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class ServerTimeProvider implements TimeProvider {

    private static final ServerTimeProvider INSTANCE = new ServerTimeProvider();

    private final AtomicLong mDeltaTimeMillis = new AtomicLong();

    /**
     * Until a server time is set, the estimate follows the device clock.
     */
    public ServerTimeProvider() {
        setServerTime(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public long getTimeMs() {
        return mDeltaTimeMillis.get() + SystemClock.elapsedRealtime();
    }

    public void setServerTime(long time, @NonNull TimeUnit timeUnit) {
        final long deltaTime = timeUnit.toMillis(time) - SystemClock.elapsedRealtime();
        mDeltaTimeMillis.set(deltaTime);
    }

    @NonNull
    public static ServerTimeProvider getInstance() {
        return INSTANCE;
    }
}
