package ru.vellanix.apps.ultima.screen.playlist;

import lombok.Value;
import ru.vellanix.apps.ultima.providers.art.ArtUri;

/**
 * A row of a song list: a play of a song, when it was played, its art and whether it is a favourite.
 */
@Value
public class PlaylistItem {
    /**
     * The adapter matches rows across list updates by this id.
     */
    long id;
    String title;
    String subtitle;
    /**
     * This is display text, not a timestamp.
     */
    String time;
    ArtUri artUri;
    boolean favourite;
    boolean current;
}
