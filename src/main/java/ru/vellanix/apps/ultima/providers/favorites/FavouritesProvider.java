package ru.vellanix.apps.ultima.providers.favorites;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.List;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

/**
 * The user's favourite songs: items() gives the current list and then every change.
 */
public interface FavouritesProvider {
    @NonNull
    Flowable<List<RadioPlaylistItem>> items();

    /**
     * In FavouritesRepository, adding a song that is already kept changes nothing.
     */
    @NonNull
    Completable addItem(@NonNull RadioPlaylistItem item);

    /**
     * Removes every kept play of the same song, whatever its id or time.
     */
    @NonNull
    Completable removeItem(@NonNull RadioPlaylistItem item);
}
