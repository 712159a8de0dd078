/*
 * Turns radio playlist entries into display rows that carry art. createItems finds the entry that
 * matches the playing track once. It then starts artUri for every entry without waiting for
 * earlier lookups to finish, and passes each result to createItem. createItem fills in the title,
 * the artist, a formatted play time and the favourite flag. artUri both reads and fills the
 * LruCache passed in, so art found on one call is reused on later createItems calls. Rows come out
 * in the order of the input list, whatever order the lookups finish in.
 */
package ru.vellanix.apps.ultima.screen.playlist;

import android.content.res.Resources;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

/**
 * Builds the rows of a song list, looking up each song's art once (the cache is keyed by the play's id).
 */
public final class PlaylistItemFactory {

    /**
     * Upper limit for one art lookup. A slower lookup ends empty and its row is built without art,
     * so it cannot hold back the finished list.
     */
    private static final long ART_TIMEOUT_MS = 2000;

    private final Resources mResources;
    private final ArtManager mArtManager;
    private final TimeProvider mTimeProvider;
    /**
     * Keyed by getPlayedSongId. Only successful lookups are stored, so an entry whose lookup timed
     * out, failed or found nothing is asked for again on the next call.
     */
    private final LruCache<Long, ArtUri> mArtUriCache;

    public PlaylistItemFactory(@NonNull Resources resources, @NonNull ArtManager artManager,
                               @NonNull TimeProvider timeProvider, @NonNull LruCache<Long, ArtUri> artUriCache) {
        Assertions.throwIfNull(resources, artManager, timeProvider, artUriCache);
        mResources = resources;
        mArtManager = artManager;
        mTimeProvider = timeProvider;
        mArtUriCache = artUriCache;
    }

    /**
     * The newest play of the current track is marked current; a play of a favourite song is marked favourite.
     */
    @NonNull
    public Single<List<PlaylistItem>> createItems(@NonNull List<RadioPlaylistItem> radioItems,
                                                 @NonNull Track currentTrack,
                                                 @Nullable List<RadioPlaylistItem> favouriteItems) {
        Assertions.throwIfNull(radioItems, currentTrack);
        // Worked out once before the stream starts. Rows are then marked by reference equality, so
        // when the same song appears twice only the first matching entry in list order is marked
        // current.
        final RadioPlaylistItem current = findCurrent(radioItems, currentTrack);
        // concatMapEager subscribes to all inner lookups at once but emits their rows in source
        // order, and toList gathers them into one Single. An empty radioItems gives an empty list.
        // Any lookup that completes without a value falls back to the defaultIfEmpty row, whose
        // art is null.
        return Observable.fromIterable(radioItems)
                .concatMapEager(item -> artUri(item)
                        .map(artUri -> createItem(item, artUri, item == current, favouriteItems))
                        .defaultIfEmpty(createItem(item, null, item == current, favouriteItems))
                        .toObservable())
                .toList();
    }

    /**
     * A cache hit answers at once, even for an entry without a song. With no song there is nothing
     * to search for, so the result is empty. Otherwise ArtManager is asked by artist and title
     * with no album.
     */
    @NonNull
    private Maybe<ArtUri> artUri(@NonNull RadioPlaylistItem item) {
        final ArtUri cached = mArtUriCache.get(item.getPlayedSongId());
        if (cached != null) {
            return Maybe.just(cached);
        }
        final Song song = item.getSong();
        // timeout turns a slow answer into an error, and onErrorComplete turns that error, like
        // any other, into an empty completion. Only a real success reaches doOnSuccess and the
        // cache.
        return song == null ? Maybe.empty() : mArtManager
                .getAlbumArtUri(song.getArtist(), song.getTitle(), null)
                .timeout(ART_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .onErrorComplete()
                .doOnSuccess(artUri -> mArtUriCache.put(item.getPlayedSongId(), artUri));
    }

    @NonNull
    private PlaylistItem createItem(@NonNull RadioPlaylistItem item, @Nullable ArtUri artUri, boolean current,
                                    @Nullable List<RadioPlaylistItem> favouriteItems) {
        // An entry without a song still becomes a row, with null title and artist but its id, time
        // and flags kept.
        final Song song = item.getSong();
        return new PlaylistItem(item.getPlayedSongId(),
                song == null ? null : song.getTitle(),
                song == null ? null : song.getArtist(),
                formatTime(item.getTimestamp()),
                artUri,
                isFavourite(item, favouriteItems),
                current);
    }

    /**
     * Today's plays show the time only, older ones the date too.
     */
    @Nullable
    private String formatTime(@Nullable Date date) {
        // A missing timestamp leaves the row's time text null.
        if (date == null) {
            return null;
        }
        final Locale locale = mResources.getConfiguration().locale;
        final Calendar now = Calendar.getInstance();
        // "Now" comes from the injected TimeProvider rather than the device clock, while both
        // calendars use the default time zone for the day comparison.
        now.setTimeInMillis(mTimeProvider.getTimeMs());
        final Calendar played = Calendar.getInstance();
        played.setTime(date);
        // Year and day-of-year must both match. For example, a play late on the last day of one
        // year, checked early on the first day of the next, differs in year and so shows its date.
        final boolean today = now.get(Calendar.YEAR) == played.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == played.get(Calendar.DAY_OF_YEAR);
        // Both patterns use the 24-hour clock. A play at quarter past two in the afternoon shows
        // "14:15" today, and the same time with day and month in front on any other day.
        return new SimpleDateFormat(today ? "HH:mm" : "dd.MM HH:mm", locale).format(date);
    }

    @Nullable
    private static RadioPlaylistItem findCurrent(@NonNull List<RadioPlaylistItem> radioItems, @NonNull Track track) {
        // NO_TRACK is compared by reference, and when nothing plays no entry is marked current.
        if (track != Track.NO_TRACK) {
            for (RadioPlaylistItem item : radioItems) {
                final Song song = item.getSong();
                // The entry's title is matched against the track's title and its artist against
                // the track's subtitle. The first matching entry in list order wins.
                if (song != null && Utils.equalsObjects(song.getTitle(), track.getTitle())
                        && Utils.equalsObjects(song.getArtist(), track.getSubtitle())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * A null favourites list means nothing is marked. Otherwise each favourite is checked with
     * hasSameSong until one matches, so the cost grows with entries times favourites.
     */
    private static boolean isFavourite(@NonNull RadioPlaylistItem item, @Nullable List<RadioPlaylistItem> favouriteItems) {
        if (favouriteItems != null) {
            for (RadioPlaylistItem favourite : favouriteItems) {
                if (favourite.hasSameSong(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
