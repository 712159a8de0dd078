/*
 * Schedules a one-shot pause of playback at a wall-clock time and keeps that time in
 * SharedPreferences, so a new timer can pick it up again. The constructor and scheduleSleep both
 * go through schedule, which posts a delayed SLEEP message. When that message fires, TimerHandler
 * calls sleep, which clears the stored time and asks PlaybackManager for a fadeout pause.
 * unscheduleSleep removes both the message and the stored time, while release removes only the
 * message.
 */
package ru.vellanix.apps.ultima.player;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Date;

import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

public class PlayerSleepTimer {

    private final static String TAG = Utils.tag(PlayerSleepTimer.class);
    private final static String TIME = TAG + ".sleepTime";
    private static final int FADEOUT_TIME_MS = 15000;
    private final static long NO_TIME = -1;

    private final static int SLEEP = 0;

    /**
     * Holds the timer through a WeakReference so a pending delayed message does not keep the timer
     * reachable; if the timer is gone when SLEEP arrives, nothing happens.
     */
    private static class TimerHandler extends Handler {

        private final WeakReference<PlayerSleepTimer> mParent;

        public TimerHandler(WeakReference<PlayerSleepTimer> parent) {
            super();
            mParent = parent;
        }

        public TimerHandler(@NonNull PlayerSleepTimer timer) {
            Assertions.throwIfNull(timer);
            mParent = new WeakReference<>(timer);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SLEEP) {
                final PlayerSleepTimer timer = mParent.get();
                if (timer != null) {
                    timer.sleep();
                }
            }
        }
    }

    private final Handler mHandler;
    private final PlaybackManager mPlaybackManager;
    private final SharedPreferences mPreferences;
    private final TimeProvider mTimeProvider;

    public PlayerSleepTimer(@NonNull PlaybackManager playbackManager, @NonNull TimeProvider timeProvider,
        @NonNull SharedPreferences preferences) {
        Assertions.throwIfNull(playbackManager, timeProvider, preferences);
        // Handler's no-argument constructor binds to the calling thread's Looper, so the timer
        // must be built on a thread that has one, and sleep runs on that thread.
        mHandler = new TimerHandler(this);
        mPreferences = preferences;
        mPlaybackManager = playbackManager;
        mTimeProvider = timeProvider;
        // A stored time that has already passed cannot be scheduled, so it is removed rather than
        // left behind.
        final long sleepTime = loadSleepTime();
        if (sleepTime != NO_TIME) {
            if (!schedule(sleepTime)) {
                clearSleepTime();
            }
        }
    }

    @MainThread
    public void scheduleSleep(@NonNull Date date) {
        Assertions.throwIfNull(date);
        // The time is saved only if scheduling succeeded; a past date leaves any earlier schedule
        // and stored time as they were.
        if(schedule(date.getTime())) {
            saveSleepTime(date.getTime());
        }
    }

    @MainThread
    public void unscheduleSleep() {
        mHandler.removeMessages(SLEEP);
        clearSleepTime();
    }

    /**
     * Keeps the stored time, so a new timer built with the same preferences schedules it again.
     */
    public void release() {
        mHandler.removeMessages(SLEEP);
    }

    private boolean schedule(long time) {
        // Example: now 1000 ms and time 61000 ms give a delta of 60000 ms; a delta of exactly 0
        // still posts the message, which then fires as soon as possible.
        final long delta = time - mTimeProvider.getTimeMs();
        if (delta >= 0) {
            mHandler.removeMessages(SLEEP);
            mHandler.sendEmptyMessageDelayed(SLEEP, delta);
            return true;
        }
        return false;
    }

    @Nullable
    public Date getSleepTime() {
        final long sleepTime = loadSleepTime();
        return sleepTime == NO_TIME || sleepTime < mTimeProvider.getTimeMs() ? null : new Date(sleepTime);
    }

    private void saveSleepTime(long time) {
        mPreferences.edit().putLong(TIME, time).apply();
    }

    private long loadSleepTime() {
        return mPreferences.getLong(TIME, NO_TIME);
    }

    private void clearSleepTime() {
        mPreferences.edit().remove(TIME).apply();
    }

    @MainThread
    private void sleep() {
        clearSleepTime();
        mPlaybackManager.pauseWithFadeout(FADEOUT_TIME_MS);
    }
}
