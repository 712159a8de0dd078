/*
 * Abstraction for fetching a station's playlist as a single RxJava emission of items, where offset
 * and count may be null.
 */
package ru.vellanix.apps.ultima.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

public interface RadioToolkitClient {

    @NonNull
    Single<RadioPlaylistItem[]> playlist(@NonNull String stationId, @Nullable Integer offset, @Nullable Integer count);
}
