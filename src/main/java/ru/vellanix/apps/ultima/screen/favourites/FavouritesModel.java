/*
 * Feeds the favourites screen from three sources: the media controller's playback state and
 * metadata, the on-air song, and the stored favourites. Each source is pushed into a
 * BehaviorRelay, so a late subscriber still gets the latest value. start() makes the subscriptions
 * that fill the relays, and stop() disposes them and detaches from the controller, so the relays
 * keep their last values while stopped. The view reads currentTrack, playbackState and
 * playlistItems from the relays, while togglePlayback and the favourite toggle act on the
 * controller and the favourites store. Track selection and art lookup are shared with the player
 * screen through PlayerModelHelper.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerHolder;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.screen.player.LiveSongProvider;
import ru.vellanix.apps.ultima.screen.player.PlayerModelHelper;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.utils.SafeLog;

import static ru.vellanix.core.util.Assertions.throwIfNull;

/**
 * The favourites, the track on air or playing, and the playback state, as the player screen has them.
 */
final class FavouritesModel implements FavouritesContract.Model {

    private final MediaControllerProvider mMediaControllerProvider;
    private final LiveSongProvider mLiveSongProvider;
    private final FavouritesItemFactory mFavouritesItemFactory;
    private final ArtManager mArtManager;
    private final ItunesProvider mItunesProvider;
    private final FavouritesProvider mFavouritesProvider;
    private final FavouritesAnalyticsHelper mFavouritesAnalyticsHelper;

    /**
     * The three defaults let combineLatest in currentTrack emit at once, before any controller,
     * metadata or on-air song is known; this relay returns to NO_TRACK whenever the session's
     * metadata becomes null.
     */
    private final BehaviorRelay<Track> mTrackRelay = BehaviorRelay.createDefault(Track.NO_TRACK);
    private final BehaviorRelay<Track> mLiveTrackRelay = BehaviorRelay.createDefault(Track.NO_TRACK);
    private final BehaviorRelay<PlaybackState> mStateRelay = BehaviorRelay.createDefault(PlaybackState.NOT_PLAYING);
    /**
     * No default: playlistItems emits nothing until the first favourites list has been turned into
     * rows.
     */
    private final BehaviorRelay<List<PlaylistItem>> mPlaylistRelay = BehaviorRelay.create();
    /**
     * Holds every subscription made while started, pending favourite removals included; clear() in
     * stop disposes them but leaves the container usable for the next start.
     */
    private final CompositeDisposable mDisposablesOnStop = new CompositeDisposable();

    /**
     * The controller the callback is registered on; only onMediaControllerUpdated swaps it, and
     * togglePlayback reads it.
     */
    private MediaControllerCompat mMediaController;

    /**
     * Translates session events into relay values; it is registered on at most one controller at a
     * time.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            onMediaPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mTrackRelay.accept(metadata == null ? Track.NO_TRACK : Track.fromMediaMetadata(metadata));
        }

        @Override
        public void onSessionDestroyed() {
            // A destroyed session is reported as a null state, which toPlaybackState reads as
            // STATE_NONE.
            onMediaPlaybackStateChanged(null);
        }
    };

    FavouritesModel(@NonNull MediaControllerProvider mediaControllerProvider,
                    @NonNull LiveSongProvider liveSongProvider,
                    @NonNull FavouritesItemFactory favouritesItemFactory,
                    @NonNull ArtManager artManager,
                    @NonNull ItunesProvider itunesProvider,
                    @NonNull FavouritesProvider favouritesProvider,
                    @NonNull FavouritesAnalyticsHelper favouritesAnalyticsHelper) {
        // Any null dependency fails here, at construction, rather than later on first use in
        // start.
        throwIfNull(mediaControllerProvider, liveSongProvider, favouritesItemFactory, artManager, itunesProvider);
        throwIfNull(favouritesProvider, favouritesAnalyticsHelper);
        mMediaControllerProvider = mediaControllerProvider;
        mLiveSongProvider = liveSongProvider;
        mFavouritesItemFactory = favouritesItemFactory;
        mArtManager = artManager;
        mItunesProvider = itunesProvider;
        mFavouritesProvider = favouritesProvider;
        mFavouritesAnalyticsHelper = favouritesAnalyticsHelper;
    }

    @Override
    public void start() {
        // Controller changes are handled on the main thread, where callback registration in
        // onMediaControllerUpdated happens.
        mDisposablesOnStop.add(mMediaControllerProvider.mediaController()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMediaControllerUpdated, SafeLog::log));
        mDisposablesOnStop.add(mLiveSongProvider.liveSongs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mLiveTrackRelay::accept, SafeLog::log));
        // Favourites are read and turned into rows on the io scheduler; switchMapSingle drops
        // unfinished row building for an older list as soon as a newer list arrives.
        mDisposablesOnStop.add(mFavouritesProvider.items()
                .subscribeOn(Schedulers.io())
                .switchMapSingle(mFavouritesItemFactory::createItems)
                .subscribe(mPlaylistRelay::accept, SafeLog::log));
    }

    @Override
    public void stop() {
        mDisposablesOnStop.clear();
        // A fresh holder goes through the same path as a controller change: if it holds no
        // controller, the callback is unregistered from the current one and mMediaController
        // becomes null, so a stopped model receives no session events.
        onMediaControllerUpdated(new MediaControllerHolder());
    }

    /**
     * All three relays already hold values, so combineLatest emits from the start.
     * distinctUntilChanged skips repeats of the selected track, and switchMap on io abandons an
     * art lookup once a newer track is selected. Example: paused on a live track, the on-air song
     * is shown with its looked-up art, or without art if the lookup fails or finds nothing.
     */
    @NonNull
    @Override
    public Flowable<Track> currentTrack() {
        // As on the player screen: the live track while nothing else plays, with its art when there is any.
        return Observable.combineLatest(mStateRelay, mTrackRelay, mLiveTrackRelay, PlayerModelHelper::selectTrack)
                .distinctUntilChanged()
                .observeOn(Schedulers.io())
                .switchMap(track -> PlayerModelHelper.addArtUri(mArtManager, track))
                .toFlowable(BackpressureStrategy.LATEST);
    }

    @NonNull
    @Override
    public Flowable<PlaybackState> playbackState() {
        // Repeats of the same state, such as the seeding call from onMediaControllerUpdated, are
        // not emitted again.
        return mStateRelay.toFlowable(BackpressureStrategy.LATEST).distinctUntilChanged();
    }

    @NonNull
    @Override
    public Flowable<List<PlaylistItem>> playlistItems() {
        // LATEST keeps only the newest row list when the subscriber lags behind.
        return mPlaylistRelay.toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public void togglePlayback() {
        // Copied to a local so the null check and the call use the same controller; with no
        // controller attached the tap does nothing.
        final MediaControllerCompat ctrl = mMediaController;
        if (ctrl != null) {
            PlayerModelHelper.togglePlayback(ctrl);
        }
    }

    /**
     * Every row here is a favourite, so toggling removes it.
     */
    @Override
    public void togglePlaylistItemFavouriteStatus(long playedSongId) {
        // Takes the current favourites list once and removes every entry whose played-song id
        // matches, reporting each entry to analytics before it is removed; if nothing matches, the
        // chain completes with nothing done. The work is tied to mDisposablesOnStop, so stop()
        // cancels a removal that is still running.
        mDisposablesOnStop.add(mFavouritesProvider.items()
                .firstElement()
                .flattenAsObservable(items -> items)
                .filter(item -> item.getPlayedSongId() == playedSongId)
                .doOnNext(mFavouritesAnalyticsHelper::reportRemoveFromFavorites)
                .flatMapCompletable(mFavouritesProvider::removeItem)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, SafeLog::log));
    }

    @NonNull
    @Override
    public Maybe<String> itunesUrl(@Nullable String title, @Nullable String subtitle) {
        // subtitle is passed as the artist argument and title as the title, in
        // PlayerModelHelper.itunesUrl's parameter order.
        return PlayerModelHelper.itunesUrl(mItunesProvider, subtitle, title);
    }

    private void onMediaPlaybackStateChanged(@Nullable PlaybackStateCompat compatState) {
        mStateRelay.accept(PlayerModelHelper.toPlaybackState(compatState));
    }

    private void onMediaControllerUpdated(@NonNull MediaControllerHolder holder) {
        final MediaControllerCompat newController = holder.getMediaController();
        // Identity check: the same controller is never registered twice, and a holder with the
        // current controller changes nothing.
        if (newController != mMediaController) {
            if (mMediaController != null) {
                mMediaController.unregisterCallback(mMediaControllerCallback);
            }
            mMediaController = newController;
            if (newController != null) {
                newController.registerCallback(mMediaControllerCallback);
                // The callback fires only on later changes, so it is invoked by hand with the
                // controller's current state and metadata to bring the relays up to date at once.
                mMediaControllerCallback.onPlaybackStateChanged(newController.getPlaybackState());
                mMediaControllerCallback.onMetadataChanged(newController.getMetadata());
            }
        }
    }
}
