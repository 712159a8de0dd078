package ru.vellanix.apps.ultima.model.entity.radiotoolkit;

import androidx.annotation.Nullable;

import java.util.Date;

import lombok.Value;
import ru.vellanix.apps.ultima.utils.Utils;

/**
 * One play of a song on the station, as the radio-toolkit playlist API gives it.
 */
@Value
public class RadioPlaylistItem {
    long playedSongId;
    Date timestamp;
    Song song;

    /**
     * Two plays are of the same song when their songs are equal, whenever they were played.
     */
    public boolean hasSameSong(@Nullable RadioPlaylistItem other) {
        // A play whose song is null matches nothing, not even another play with a null song.
        return other != null && song != null && Utils.equalsObjects(song, other.song);
    }
}
