/*
 * Turns the extras of a voice search request into a focus level plus the genre, artist, album and
 * song strings that the focus implies. The focus extra is compared with the MediaStore content
 * types for genre, artist, album and audio item. Each narrower focus reads one more field from the
 * extras, and any field it does not read stays null. A missing or unrecognised focus gives
 * FOCUS_NULL with every field null.
 */
package ru.vellanix.apps.ultima.player;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ru.vellanix.apps.ultima.utils.Compat;

final class VoiceSearchProperties {

    /**
     * Focus levels rise from 0 for no focus to 4 for a single song.
     */
    private static final int FOCUS_NULL = 0;
    private static final int FOCUS_GENRE = 1;
    private static final int FOCUS_ARTIST = 2;
    private static final int FOCUS_ALBUM = 3;
    private static final int FOCUS_SONG = 4;

    final int focus;

    final String genre;
    final String artist;
    final String album;
    final String song;

    VoiceSearchProperties(String primaryGenre, @NonNull Bundle extras) {
        final String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        if (TextUtils.equals(focus, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
            this.focus = FOCUS_GENRE;
            final String genre = extras.getString(Compat.MEDIA_STORE_EXTRA_MEDIA_GENRE);
            // For genre focus, an empty or missing genre extra falls back to primaryGenre, which
            // may itself be null.
            if (!TextUtils.isEmpty(genre)) {
                this.genre = genre;
            } else {
                this.genre = primaryGenre;
            }
            this.artist = null;
            this.album = null;
            this.song = null;
        } else if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
            this.focus = FOCUS_ARTIST;
            // Outside genre focus there is no fallback, so genre can be null.
            this.genre = extras.getString(Compat.MEDIA_STORE_EXTRA_MEDIA_GENRE);
            this.artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            this.album = null;
            this.song = null;
        } else if (TextUtils.equals(focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
            this.focus = FOCUS_ALBUM;
            this.genre = extras.getString(Compat.MEDIA_STORE_EXTRA_MEDIA_GENRE);
            this.artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            this.album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            this.song = null;
        } else if (TextUtils.equals(focus, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)) {
            this.focus = FOCUS_SONG;
            this.genre = extras.getString(Compat.MEDIA_STORE_EXTRA_MEDIA_GENRE);
            this.artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            this.album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            this.song = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
        } else {
            this.focus = FOCUS_NULL;
            this.genre = null;
            this.artist = null;
            this.album = null;
            this.song = null;
        }
    }
}
