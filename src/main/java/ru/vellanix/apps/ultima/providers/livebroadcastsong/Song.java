/*
 * Immutable value for one live song, stored as JSON by the repository and converted to
 * MediaMetadataCompat for service clients. Lombok's @Data supplies getters, plus equals and
 * hashCode over all four fields. @AllArgsConstructor takes artist, title, duration and playedAt in
 * that order.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import lombok.AllArgsConstructor;
import lombok.Data;

import ru.vellanix.apps.ultima.player.MusicContentHelper;

@Data
@AllArgsConstructor
final class Song {

    /**
     * Sentinels for an unknown duration or start time; toMediaMetadataBuilder leaves the related
     * keys out when they are present.
     */
    static final long UNKNOWN_DURATION = -1;
    static final long UNKNOWN_TIME = -1;

    private final String artist;
    private final String title;
    private final long duration;
    private final long playedAt;

    @NonNull
    public MediaMetadataCompat.Builder toMediaMetadataBuilder() {
        final MediaMetadataCompat.Builder builder =
                new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        if (duration != UNKNOWN_DURATION) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        // playedAt is read as epoch milliseconds in the device's default time zone, giving the
        // year and a local date-time string.
        if (playedAt != UNKNOWN_TIME) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(playedAt);
            builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, calendar.get(Calendar.YEAR));
            builder.putString(MediaMetadataCompat.METADATA_KEY_DATE, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(playedAt));
        }
        // The media id and URI come from the shared live item when it is set.
        final MediaBrowserCompat.MediaItem mediaItem = MusicContentHelper.MEDIA_ITEM_LIVE;
        if (mediaItem != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaItem.getMediaId())
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaItem.getDescription().getMediaUri() == null ? null : String.valueOf(mediaItem.getDescription().getMediaUri()));
        }
        return builder;
    }

}
