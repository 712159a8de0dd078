package ru.vellanix.apps.ultima.providers.art;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Where to get a song's art, at the size asked.
 */
public interface ArtUri {
    /**
     * maxDim is the largest side wanted. UltimaArtManager caps it at its own maxSize.
     */
    @NonNull
    Uri getUri(int maxDim);
}
