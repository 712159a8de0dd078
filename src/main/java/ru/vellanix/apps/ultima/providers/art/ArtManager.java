/*
 * A lookup by song text may find nothing, while a lookup by URI yields a Single, which must
 * produce art or fail and can never be empty.
 */
package ru.vellanix.apps.ultima.providers.art;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * Finds songs' art; a song without art completes empty.
 */
public interface ArtManager {
    @NonNull
    Maybe<AlbumArt> getAlbumArt(@Nullable String artist, @Nullable String title, @Nullable String album);

    @NonNull
    Single<AlbumArt> getAlbumArt(@NonNull Uri uri);

    @NonNull
    Maybe<ArtUri> getAlbumArtUri(@Nullable String artist, @Nullable String title, @Nullable String album);
}
