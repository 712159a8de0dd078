/*
 * Immutable value for the now-playing display, built with a Lombok builder and derived from media
 * session metadata; only the live flag can change after construction, through its setter.
 */
package ru.vellanix.apps.ultima.model.entity;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import lombok.Builder;
import lombok.NonNull;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

import ru.vellanix.apps.ultima.player.MusicContentHelper;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.core.util.Assertions;

/**
 * Трек (мелочь, которая отображается как информация о текущем треке)
 */
@Value
@Builder(toBuilder = true)
public class Track {

    /**
     * Built with no fields set, so title, subtitle and image are null and isLive is false.
     */
    public static Track NO_TRACK = Track.builder()
            .build();

    String title;
    String subtitle;
    ArtUri imageUri;
    @Setter
    @NonFinal
    boolean isLive;

    @NonNull
    public static Track fromMediaMetadata(@NonNull MediaMetadataCompat mediaMetadata) {
        Assertions.throwIfNull(mediaMetadata);
        final MediaDescriptionCompat description = mediaMetadata.getDescription();
        final String title = description.getTitle() == null ? null : description.getTitle().toString();
        final String subtitle = description.getSubtitle() == null ? null : description.getSubtitle().toString();
        final String mediaId = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // Live status comes from the media id, not from the title or subtitle.
        final boolean isLive = MusicContentHelper.isLive(mediaId);
        // imageUri is not set here, so tracks built from metadata carry a null image.
        return Track.builder()
                .title(title)
                .subtitle(subtitle)
                .isLive(isLive)
                .build();
    }
}
