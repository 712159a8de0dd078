/*
 * Builds analytics for favourites on a playlist item: the report methods take the item, and a
 * private helper turns it into a display name of the form artist - title.
 */
package ru.vellanix.apps.ultima.analytics;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.util.Assertions;

/**
 * Позволяет создавать аналитичеcкие события относящиеся к добавлению композиции в Избранное
 */
public final class FavouritesAnalyticsHelper {

    private static final String TAG = Utils.tag(FavouritesAnalyticsHelper.class);

    private static final String EVENT_ADD = "LikeSong";
    private static final String EVENT_REMOVE = "DislikeSong";

    private static final String SONG_PARAMETER = "song";

    public void reportAddToFavorites(@NonNull RadioPlaylistItem song) {
    }

    public void reportRemoveFromFavorites(@NonNull RadioPlaylistItem song) {
    }

    @NonNull
    private String songName(@NonNull RadioPlaylistItem song) {
        Assertions.throwIfNull(song);
        // Both stay null when the item has no song, which then falls through to the unknown-song
        // label.
        String artist = null;
        String title = null;
        {
            Song songTrack = song.getSong();
            if (songTrack != null) {
                artist = songTrack.getArtist();
                title = songTrack.getTitle();
            }
        }
        final boolean isArtistEmpty = TextUtils.isEmpty(artist);
        final boolean isTitleEmpty = TextUtils.isEmpty(title);
        final String songName;
        // An empty string counts the same as null here; for example, artist "A" with title ""
        // gives "A", artist "" with title "T" gives "T", and both present gives "A - T".
        if (isArtistEmpty && isTitleEmpty) {
            songName = "unknown song";
        } else {
            final StringBuilder builder = new StringBuilder();
            if (!isArtistEmpty) {
                builder.append(artist);
            }
            if (!isTitleEmpty) {
                // The separator is added only when an artist comes before the title.
                if (!isArtistEmpty) {
                    builder.append(" - ");
                }
                builder.append(title);
            }
            songName = builder.toString();
        }
        return songName;
    }

    private void log(@NonNull String message) {
    }
}
