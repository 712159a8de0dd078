/*
 * Persists the live song state in SharedPreferences: the time of the last playlist request as a
 * long, and the current Song as Gson JSON, both under keys prefixed with the class tag.
 * LiveBroadcastSongModel reads them when it is constructed and writes them on each request and
 * song change.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import ru.vellanix.core.util.Assertions;

final class LiveBroadcastSongRepository {

    private static final String TAG = "LiveBroadcastSongRepository";

    /**
     * Returned by getLastRequestTimeMs when no time has been saved yet.
     */
    static final long UNKNOWN_VALUE = Long.MIN_VALUE;

    private static final String PREFERENCE_SONG = TAG + ".song";
    private static final String PREFERENCE_LAST_REQUEST_TIME = TAG + ".time";

    @NonNull
    private final SharedPreferences mPreferences;
    @NonNull
    private final Gson mGson;

    public LiveBroadcastSongRepository(@NonNull SharedPreferences preferences, @NonNull Gson gson) {
        Assertions.throwIfNull(preferences, gson);
        mPreferences = preferences;
        mGson = gson;
    }

    public long getLastRequestTimeMs() {
        return mPreferences.getLong(PREFERENCE_LAST_REQUEST_TIME, UNKNOWN_VALUE);
    }

    public void saveLastRequestTimeMs(long time) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        mPreferences.edit().putLong(PREFERENCE_LAST_REQUEST_TIME, time).apply();
    }

    public void saveSong(@Nullable Song song) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (song == null) {
            // A null song removes the key, so getSong later returns null.
            editor.remove(PREFERENCE_SONG);
        } else {
            final String json = mGson.toJson(song);
            editor.putString(PREFERENCE_SONG, json);
        }
        editor.apply();
    }

    @Nullable
    public Song getSong() {
        final String json = mPreferences.getString(PREFERENCE_SONG, null);
        if (!TextUtils.isEmpty(json)) {
            // Unreadable JSON is swallowed and reported as no song.
            try {
                return mGson.fromJson(json, Song.class);
            } catch (Throwable e) {/* no-op */}
        }
        return null;
    }

}
