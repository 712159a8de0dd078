package ru.vellanix.apps.ultima.model.entity.itunes;

import lombok.Value;

/**
 * The iTunes search response.
 */
@Value
public class ITunesSearchResult {
    /**
     * Taken as the response gives it. It is not checked against the length of results.
     */
    int resultCount;
    ITunesItem[] results;
}
