/*
 * Static helpers for the media ids, browse items and metadata that the browser service and its
 * queue use. Live content is marked by a single fixed media id, and the isLive overloads test
 * strings, browse items and queue items against it. Other helpers build browse entries, find a
 * media id's position in a queue, split a stream title into artist and title metadata, and format
 * an id for an Audio object.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.Audio;

public final class MusicContentHelper {

    public static final String MEDIA_ID_ROOT = "ID_ROOT";

    public static final String MEDIA_ID_AUDIO_PREFIX = "ID_AUDIO";
    public static final String MEDIA_ID_LIVE = "ID_LIVE_STREAM";
    public static final String MEDIA_ID_PLAYED_SONGS_LAST_HOUR = "ID_PLAYED_SONGS_LAST_HOUR";

    /**
     * Default live metadata, used when a live request carries none of its own.
     */
    public static final MediaMetadataCompat MEDIA_METADATA_LIVE = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MEDIA_ID_LIVE)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "http://stream.example/live")
            .build();
    public static final MediaBrowserCompat.MediaItem MEDIA_ITEM_LIVE = new MediaBrowserCompat.MediaItem(MEDIA_METADATA_LIVE.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

    /**
     * Prefix, id, artist and title joined by underscores; id 42, artist Foo, title Bar gives
     * ID_AUDIO_42_Foo_Bar.
     */
    private static final String MEDIA_ID_AUDIO_FORMAT = "%s_%d_%s_%s";

    private MusicContentHelper() {
        // Throwing also blocks creation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    @Nullable
    public static MediaBrowserCompat.MediaItem createLiveMediaItemForBrowser(@NonNull Context context) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_LIVE)
                .setMediaUri(Uri.parse("http://stream.example/live"))
                .setTitle(context.getString(R.string.live_stream_title))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    @Nullable
    public static MediaBrowserCompat.MediaItem createPlayedSongsLastHourItemForBrowser(@NonNull Context context) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_PLAYED_SONGS_LAST_HOUR)
                .setTitle(context.getString(R.string.played_songs_last_hour_title))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Linear search for the first match, returning -1 when none matches; TextUtils.equals also
     * lets a null mediaId match an item whose id is null.
     */
    public static int findQueueItemIndex(@NonNull List<MediaSessionCompat.QueueItem> queue, String mediaId) {
        int size = queue.size();
        for (int i = 0; i < size; ++i) {
            if (TextUtils.equals(queue.get(i).getDescription().getMediaId(), mediaId)) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    public static MediaMetadataCompat parseTitleMetadata(@Nullable String mediaId, @Nullable Uri contentUrl, @Nullable String title) {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        if (!TextUtils.isEmpty(title)) {
            // Titles of the form "Artist - Title" are split into artist and title at the first
            // separator, so a title keeps any further " - " of its own
            String[] artistAndTitle = title.split("[ ]\\-[ ]", 2);
            if (artistAndTitle.length > 1) {
                String artist = artistAndTitle[0];
                String metadataTitle = artistAndTitle[1];
                metadataBuilder
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadataTitle);
            } else {
                metadataBuilder
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            }
        }
        // The id is stored even when null, unlike the URI, which is added only when present.
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
        if (contentUrl != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, String.valueOf(contentUrl));
        }
        return metadataBuilder.build();
    }

    @NonNull
    public static String createMediaId(@NonNull Audio audio) {
        // Locale.ENGLISH keeps the digits of the id ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, MEDIA_ID_AUDIO_FORMAT, MEDIA_ID_AUDIO_PREFIX, audio.getId(), audio.getArtist(), audio.getTitle());
    }

    public static boolean isLive(@Nullable String mediaId) {
        // Constant-first equals returns false for a null id.
        return MEDIA_ID_LIVE.equals(mediaId);
    }

    public static boolean isLive(@Nullable MediaBrowserCompat.MediaItem mediaItem) {
        return ((mediaItem != null) && isLive(mediaItem.getMediaId()));
    }

    public static boolean isLive(@Nullable MediaSessionCompat.QueueItem queueItem) {
        return ((queueItem != null) && isLive(queueItem.getDescription().getMediaId()));
    }

    public static String getMediaId(@Nullable MediaControllerCompat controller) {
        // Returns null when there is no controller, no metadata, or no media id in it.
        return ((controller != null) && (controller.getMetadata() != null)) ? controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) : null;
    }
}
