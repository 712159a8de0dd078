/*
 * Shared, stateless rules for the player and favourites models. togglePlayback drives a
 * MediaControllerCompat, and toPlaybackState and selectTrack turn session state and metadata into
 * what the screen shows. addArtUri attaches album art to a track, and itunesUrl finds a store
 * link. Every member is static, and the class cannot be instantiated.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.model.entity.itunes.ITunesItem;
import ru.vellanix.apps.ultima.player.ControllerUtility;
import ru.vellanix.apps.ultima.player.MusicContentHelper;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.core.util.throwables.Impossibru;

import static ru.vellanix.core.util.Assertions.throwIfNull;

/**
 * The player screen model's rules, which the favourites screen's model follows too: the play button,
 * the playback state shown, the track shown with its art, and a song's iTunes link.
 */
public final class PlayerModelHelper {

    private PlayerModelHelper() {
        // Throwing here blocks instantiation even through reflection.
        throw new Impossibru();
    }

    public static void togglePlayback(@NonNull MediaControllerCompat ctrl) {
        PlaybackStateCompat playbackState = ctrl.getPlaybackState();
        String mediaId = MusicContentHelper.getMediaId(ctrl);
        // When the loaded media is not the live stream, the live stream is started instead of
        // toggling what is loaded.
        if (!MusicContentHelper.isLive(mediaId)) {
            ctrl.getTransportControls().playFromMediaId("ID_LIVE_STREAM", null);
            return;
        }
        if (ControllerUtility.isPlayingState(playbackState)) {
            ctrl.getTransportControls().pause();
        } else {
            ctrl.getTransportControls().play();
        }
    }

    @NonNull
    public static PlaybackState toPlaybackState(@Nullable PlaybackStateCompat compatState) {
        int state = compatState == null ? PlaybackStateCompat.STATE_NONE : compatState.getState();
        // Playing is checked first; only a non-playing error state becomes ERROR, and every other
        // state becomes NOT_PLAYING.
        return ControllerUtility.isPlayingState(state)
                ? PlaybackState.PLAYING
                : state == PlaybackStateCompat.STATE_ERROR
                ? PlaybackState.ERROR
                : PlaybackState.NOT_PLAYING;
    }

    // Falls back to the live track when nothing is loaded or a live track is not playing
    @NonNull
    public static Track selectTrack(@NonNull PlaybackState state, @NonNull Track track, @NonNull Track liveTrack) {
        throwIfNull(state, track, liveTrack);
        // && binds tighter than ||, so the live track is used when track is NO_TRACK, or when the
        // state is not PLAYING and track is live. For example, NOT_PLAYING with a live track gives
        // liveTrack; PLAYING with a live track, or any state with a non-live track, gives track.
        return track == Track.NO_TRACK || state != PlaybackState.PLAYING && track.isLive() ? liveTrack : track;
    }

    @NonNull
    public static Observable<Track> addArtUri(@NonNull ArtManager artManager, @NonNull Track track) {
        throwIfNull(track);
        // NO_TRACK skips the lookup. A failed lookup is treated as no art, and no art returns the
        // track unchanged, so exactly one track is emitted either way.
        return (track == Track.NO_TRACK)
                ? Observable.just(track)
                : artManager
                .getAlbumArtUri(track.getSubtitle(), track.getTitle(), null)
                .onErrorComplete()
                .map(uri -> track.toBuilder().imageUri(uri).build())
                .defaultIfEmpty(track)
                .toObservable();
    }

    @NonNull
    public static Maybe<String> itunesUrl(@NonNull ItunesProvider itunesProvider, @Nullable String artist, @Nullable String title) {
        return itunesProvider
                .search(artist, title, null)
                .flatMapMaybe(items -> {
                    // Only the first search result is used. No results, or a first result without
                    // a track view URL, gives an empty Maybe, while a failed search still errors.
                    ITunesItem first = items.length == 0 ? null : items[0];
                    String iTunesUrl = first == null ? null : first.getTrackViewUrl();
                    return (iTunesUrl == null) ? Maybe.<String>empty() : Maybe.just(iTunesUrl);
                });
    }
}
