/*
 * Turns the first iTunes search hit into an ArtUri whose size is chosen later, when a caller asks
 * for it. The URL is kept as text, and the size is swapped in each time getUri is called.
 */
package ru.vellanix.apps.ultima.providers.art;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Maybe;

import ru.vellanix.apps.ultima.model.entity.itunes.ITunesItem;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.core.util.Assertions;

/**
 * Art of the first iTunes search result; iTunes serves any size by the "NxN" part of the artwork URL.
 */
public final class ITunesClient {

    private static final String ARTWORK_SIZE = "100x100";

    private final ItunesProvider mItunesProvider;

    public ITunesClient(@NonNull ItunesProvider itunesProvider) {
        Assertions.throwIfNull(itunesProvider);
        mItunesProvider = itunesProvider;
    }

    @NonNull
    public Maybe<ArtUri> getArtUri(@Nullable String artist, @Nullable String title, @Nullable String album) {
        return mItunesProvider.search(artist, title, album)
                .flatMapMaybe(items -> {
                    // An empty result, or a first hit without artwork, ends the Maybe empty rather
                    // than with an error; later hits are not tried.
                    final String url = items.length == 0 ? null : items[0].getArtworkUrl100();
                    return TextUtils.isEmpty(url) ? Maybe.<ArtUri>empty() : Maybe.just(createArtUri(url));
                });
    }

    @NonNull
    private static ArtUri createArtUri(@NonNull String artworkUrl) {
        // replace swaps every "100x100" in the URL; for maxDim 300 each one becomes "300x300".
        return maxDim -> Uri.parse(artworkUrl.replace(ARTWORK_SIZE, maxDim + "x" + maxDim));
    }
}
