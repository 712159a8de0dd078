/*
 * Builds the explicit intent that starts ActionsWithSongActivity, carrying the three strings under
 * the keys the activity reads back.
 */
package ru.vellanix.apps.ultima.screen.actionswithsong;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.vellanix.core.util.Assertions;

/**
 * Opens the actions with a song: artist and song name, and its iTunes link when there is one.
 */
public final class ActionsWithSongIntentFactory {

    /**
     * Package-private so the activity reads the extras with the same keys.
     */
    static final String EXTRA_ARTIST = "artist";
    static final String EXTRA_SONG = "song";
    static final String EXTRA_URL = "url";

    private final Context mContext;

    public ActionsWithSongIntentFactory(@NonNull Context context) {
        Assertions.throwIfNull(context);
        mContext = context;
    }

    @NonNull
    public Intent createIntent(@Nullable String artist, @Nullable String song, @Nullable String url) {
        // Null arguments are stored as null extras, so the activity receives null; a null URL
        // hides its iTunes button.
        return new Intent(mContext, ActionsWithSongActivity.class)
                .putExtra(EXTRA_ARTIST, artist)
                .putExtra(EXTRA_SONG, song)
                .putExtra(EXTRA_URL, url);
    }
}
