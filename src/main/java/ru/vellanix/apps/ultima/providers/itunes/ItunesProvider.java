/*
 * Contract for looking up iTunes items by any mix of artist, track and album, delivered
 * asynchronously as an array inside an RxJava Single.
 */
package ru.vellanix.apps.ultima.providers.itunes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;

import ru.vellanix.apps.ultima.model.entity.itunes.ITunesItem;

public interface ItunesProvider {

    /**
     * @param album May be null
     * @return Non null
     */
    @NonNull
    Single<ITunesItem[]> search(@Nullable String artist, @Nullable String track, @Nullable String album);

}
