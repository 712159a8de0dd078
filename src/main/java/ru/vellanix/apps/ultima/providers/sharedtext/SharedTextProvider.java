/*
 * Contract for building share text for a track: the track may be null, and a non-null string is
 * returned.
 */
package ru.vellanix.apps.ultima.providers.sharedtext;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.vellanix.apps.ultima.model.entity.Track;

public interface SharedTextProvider {
    @NonNull
    String getText(@Nullable Track track);
}
