/*
 * Turns the favourites list into rows for the favourites screen by delegating to one
 * PlaylistItemFactory, built in the constructor from the given resources, art manager, clock and
 * art cache. createItems hands that factory the favourites list as both its first and third
 * argument, with Track.NO_TRACK between them, and returns the factory's Single of rows.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.res.Resources;
import android.util.LruCache;

import androidx.annotation.NonNull;

import io.reactivex.Single;

import java.util.List;

import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;
import ru.vellanix.core.time.TimeProvider;

/**
 * Rows of the favourites: each is a favourite, shown with the time it was added.
 */
final class FavouritesItemFactory {

    private final PlaylistItemFactory mPlaylistItemFactory;

    FavouritesItemFactory(@NonNull Resources resources, @NonNull ArtManager artManager,
                          @NonNull TimeProvider timeProvider,
                          @NonNull LruCache<Long, ArtUri> artUriCache) {
        mPlaylistItemFactory = new PlaylistItemFactory(resources, artManager, timeProvider, artUriCache);
    }

    @NonNull
    Single<List<PlaylistItem>> createItems(@NonNull List<RadioPlaylistItem> favourites) {
        // A Single, so each call builds one list of rows; FavouritesModel runs it again for every
        // list the favourites provider emits.
        return mPlaylistItemFactory.createItems(favourites, Track.NO_TRACK, favourites);
    }
}
