package ru.vellanix.apps.ultima.model.entity.itunes;

import lombok.Value;

/**
 * One result of the iTunes search.
 */
@Value
public class ITunesItem {
    /**
     * No naming policy is set in GsonFactory, so these field names must match the JSON keys.
     */
    String artistName;
    String trackName;
    String collectionName;
    String trackViewUrl;
    /**
     * Artwork of 100x100; other sizes are got by replacing the size in the URL.
     */
    String artworkUrl100;
}
