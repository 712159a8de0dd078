/*
 * Builds the playback-side components for the music service and wires their dependencies. The
 * playback manager and the sleep timer are each created on first request and then reused, so every
 * caller of this factory shares one instance of each. Each command router gets a new sleep-timer
 * interpreter bound to that shared timer.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import ru.vellanix.apps.ultima.player.sleeptimer.SleepTimerCommandInterperter;
import ru.vellanix.apps.ultima.providers.ProvidersFactory;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.core.util.Assertions;

@MainThread
final class MusicServiceComponentsFactory {

    private final Context mContext;
    private final ProvidersFactory mProvidersFactory;

    private PlaybackManager mPlaybackManager;
    private PlayerSleepTimer mPlayerSleepTimer;

    public MusicServiceComponentsFactory(@NonNull Context context) {
        Assertions.throwIfNull(context);

        mContext = context;
        mProvidersFactory = UltimaProvidersFactory.getInstance(context);
    }

    @NonNull
    public PlayerCommandRouter createPlayerCommandRouter() {
        // A new router and interpreter on each call, both driving the same cached sleep timer.
        return new PlayerCommandRouter(getSleepTimerCommandInterperter());
    }

    @NonNull
    private SleepTimerCommandInterperter getSleepTimerCommandInterperter() {
        return new SleepTimerCommandInterperter(getSleepTimer());
    }

    @NonNull
    PlayerSleepTimer getSleepTimer() {
        // Lazy creation also creates the shared playback manager if it does not exist yet, so the
        // timer controls the same manager callers get.
        if (mPlayerSleepTimer == null) {
            mPlayerSleepTimer = new PlayerSleepTimer(
                    getPlaybackManager(),
                    mProvidersFactory.getTimeProvider(),
                    getSharedPreferences()
            );
        }

        return mPlayerSleepTimer;
    }

    @NonNull
    private SharedPreferences getSharedPreferences() {
        // Settings are read from the app's default preferences file.
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @NonNull
    PlaybackManager getPlaybackManager() {
        if (mPlaybackManager == null) {
            mPlaybackManager = new PlaybackManager(mContext);
        }

        return mPlaybackManager;
    }
}
