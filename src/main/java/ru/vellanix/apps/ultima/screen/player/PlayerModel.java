/*
 * Drives the player screen from a media session controller, a live-song source, the recent radio
 * playlist and the favourites list. Controller callbacks and live songs feed three behaviour
 * relays (state, session track, live track), and those relays are combined into the track shown
 * and, with the playlist and favourites, into playlist items for the presenter. start() opens
 * every subscription into one composite disposable and stop() clears it, so the two calls are
 * meant to alternate. Track changes trigger a refresh of the recent playlist, with at most one
 * refresh request in flight at a time.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import lombok.Value;
import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerHolder;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.rxjava.RxObserver;

import static ru.vellanix.core.util.Assertions.throwIfNull;

final class PlayerModel implements PlayerContract.Model {

    /**
     * Sixty thousand milliseconds, so the playlist is rebuilt at least once a minute even when no
     * input changes.
     */
    private static final int PLAYLIST_ITEM_REFRESH_TIME_MS = 1000 * 60;

    private final MediaControllerProvider mMediaControllerProvider;
    private final RadioPlaylistProvider mRadioPlaylistProvider;
    private final LiveSongProvider mLiveSongProvider;
    private final PlaylistItemFactory mPlaylistItemFactory;
    private final ArtManager mArtManager;
    private final ItunesProvider mItunesProvider;
    private final FavouritesProvider mFavouritesProvider;
    private final FavouritesAnalyticsHelper mFavouritesAnalyticsHelper;

    /**
     * Defaults let combineLatest in currentTrackWithoutImage emit straight away, since it waits
     * until each of the three relays holds a value.
     */
    private final BehaviorRelay<Track> mTrackRelay = BehaviorRelay.createDefault(Track.NO_TRACK);
    private final BehaviorRelay<Track> mLiveTrackRelay = BehaviorRelay.createDefault(Track.NO_TRACK);
    private final BehaviorRelay<PlaybackState> mStateRelay = BehaviorRelay.createDefault(PlaybackState.NOT_PLAYING);
    /**
     * Has no default, so hasValue() stays false until the first built playlist arrives;
     * updatePlaylistIfEmpty relies on this.
     */
    private final BehaviorRelay<List<PlaylistItem>> mPlaylistRelay = BehaviorRelay.create();
    /**
     * A publish relay keeps nothing, so toggle requests made while no subscription exists (before
     * start or after stop) are lost.
     */
    private final PublishRelay<Long> mToggleFavouriteRelay = PublishRelay.create();

    /**
     * Cleared rather than disposed in stop(), so the same container can take new subscriptions on
     * the next start().
     */
    private final CompositeDisposable mDisposablesOnStop = new CompositeDisposable();

    /**
     * Null while no controller is attached; togglePlayback reads it and does nothing when it is
     * null.
     */
    private MediaControllerCompat mMediaController;
    /**
     * Non-null only while a playlist refresh request is running; updatePlaylist uses it to decide
     * whether to cancel, skip or start one.
     */
    private Disposable mPlaylistUpdateDisposable;

    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            PlayerModel.this.onMediaPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            PlayerModel.this.onMediaMetadataChanged(metadata);
        }

        @Override
        public void onSessionDestroyed() {
            // A destroyed session is reported as a null state; the track relay keeps its last
            // value.
            PlayerModel.this.onMediaPlaybackStateChanged(null);
        }
    };

    public PlayerModel(@NonNull MediaControllerProvider mediaControllerProvider,
                       @NonNull RadioPlaylistProvider radioPlaylistProvider,
                       @NonNull LiveSongProvider liveSongProvider,
                       @NonNull PlaylistItemFactory playlistItemFactory,
                       @NonNull ArtManager artManager,
                       @NonNull ItunesProvider itunesProvider,
                       @NonNull FavouritesProvider favouritesProvider,
                       @NonNull FavouritesAnalyticsHelper favouritesAnalyticsHelper) {

        throwIfNull(mediaControllerProvider, radioPlaylistProvider, playlistItemFactory, artManager, artManager);
        throwIfNull(itunesProvider, favouritesProvider, favouritesAnalyticsHelper);

        mMediaControllerProvider = mediaControllerProvider;
        mRadioPlaylistProvider = radioPlaylistProvider;
        mLiveSongProvider = liveSongProvider;
        mPlaylistItemFactory = playlistItemFactory;
        mArtManager = artManager;
        mItunesProvider = itunesProvider;
        mFavouritesProvider = favouritesProvider;
        mFavouritesAnalyticsHelper = favouritesAnalyticsHelper;
    }

    @Override
    public void start() {
        // Subscriptions are opened in this order, and calling start() twice without stop() in
        // between would add each of them a second time.
        subscribeMediaController();
        subscribePlaylist();
        updatePlaylistIfEmpty();
        subscribeLiveTrack();
        subscribeToggleFavouriteEvents();
    }

    @Override
    public void stop() {
        mDisposablesOnStop.clear();
        // Swaps the controller for the one held by a new holder, which unregisters the callback
        // from the previous controller. A pending playlist refresh is not held in the composite
        // and is not cancelled here.
        onMediaControllerUpdated(new MediaControllerHolder());
    }

    @NonNull
    @Override
    public Flowable<Track> currentTrack() {
        // Art lookup runs on the io thread. Each track still emits even without art: errors and
        // empty results fall back to the plain track. switchMap drops an earlier track's lookup
        // once a later track arrives, so its art cannot come after the later track.
        return currentTrackWithoutImage()
                .observeOn(Schedulers.io())
                .switchMap(track -> PlayerModelHelper.addArtUri(mArtManager, track))
                .toFlowable(BackpressureStrategy.LATEST);
    }

    @NonNull
    @Override
    public Flowable<PlaybackState> playbackState() {
        // distinctUntilChanged drops repeats, so three callbacks in a row reporting the same state
        // reach the subscriber once.
        return mStateRelay
                .toFlowable(BackpressureStrategy.LATEST)
                .distinctUntilChanged();
    }

    @NonNull
    @Override
    public Flowable<List<PlaylistItem>> playlistItems() {
        return mPlaylistRelay
                .toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public void togglePlayback() {
        MediaControllerCompat ctrl = mMediaController;
        if (ctrl == null) {
            return;
        }
        // Nothing happens when no controller is attached.
        PlayerModelHelper.togglePlayback(ctrl);
    }

    @Override
    public void togglePlaylistItemFavouriteStatus(long playedSongId) {
        Log.d("PLAYLIST","togglePlaylistItemFavouriteStatus");
        // Handled on the io scheduler by the subscription from subscribeToggleFavouriteEvents.
        mToggleFavouriteRelay.accept(playedSongId);
    }

    @Override
    public Maybe<String> itunesUrl(@NonNull PlaylistItem item) {
        // The item's subtitle is passed as the artist and its title as the song title.
        String artist = item.getSubtitle();
        String title = item.getTitle();
        return PlayerModelHelper.itunesUrl(mItunesProvider, artist, title);
    }

    @NonNull
    private Observable<Track> currentTrackWithoutImage() {
        // Re-selects whenever any of the three relays emits. The outer distinctUntilChanged hides
        // emissions where the selection is unchanged, for example a new live track while the
        // helper still picks the session track.
        return Observable
                .combineLatest(mStateRelay.distinctUntilChanged(),
                        mTrackRelay.distinctUntilChanged(),
                        mLiveTrackRelay.distinctUntilChanged(),
                        (state, track, liveTrack) -> PlayerModelHelper.selectTrack(state, track, liveTrack))
                .distinctUntilChanged();
    }

    private void onMediaPlaybackStateChanged(@Nullable PlaybackStateCompat compatState) {
        PlaybackState playbackState = PlayerModelHelper.toPlaybackState(compatState);

        mStateRelay.accept(playbackState);
    }

    private void onMediaMetadataChanged(@Nullable MediaMetadataCompat metadata) {
        Track track = metadata == null ? Track.NO_TRACK : Track.fromMediaMetadata(metadata);

        onTrackChanged(track);
    }

    private void onMediaControllerUpdated(@NonNull MediaControllerHolder mediaController) {
        // Controllers are compared by identity, so re-emitting the same controller neither
        // registers the callback twice nor resends its state.
        MediaControllerCompat newController = mediaController.getMediaController();
        MediaControllerCompat oldController = mMediaController;
        if (newController != oldController) {
            tryUnregisterControllerCallback(oldController);
            mMediaController = newController;
            tryRegisterMediaControllerCallback(newController);
            if (newController != null) {
                // The callback reports only later changes, so the new controller's current state
                // and metadata are pushed at once to bring the relays up to date.
                onMediaPlaybackStateChanged(newController.getPlaybackState());
                onMediaMetadataChanged(newController.getMetadata());
            }
        }
    }

    private void onTrackChanged(@NonNull Track track) {
        // A different track starts a fresh refresh and cancels any one in flight, since its result
        // would belong to the old track; an equal track is still accepted but triggers no refresh.
        if (!ObjectsCompat.equals(mTrackRelay.getValue(), track)) {
            updatePlaylist(true);
        }
        mTrackRelay.accept(track);
    }

    private void onLiveTrackChanged(@NonNull Track track) {
        // Unlike session tracks, a live track never cancels a running refresh; if one is in flight
        // this call is skipped.
        updatePlaylist(false);
        mLiveTrackRelay.accept(track);
    }

    private void tryRegisterMediaControllerCallback(@Nullable MediaControllerCompat mediaController) {
        if (mediaController != null) {
            mediaController.registerCallback(mMediaControllerCallback);
        }
    }

    private void tryUnregisterControllerCallback(@Nullable MediaControllerCompat mediaController) {
        if (mediaController != null) {
            mediaController.unregisterCallback(mMediaControllerCallback);
        }
    }

    private void subscribeMediaController() {
        mDisposablesOnStop.add(
                mMediaControllerProvider
                        .mediaController()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onMediaControllerUpdated, SafeLog::log)
        );
    }

    private void subscribeToggleFavouriteEvents() {
        mDisposablesOnStop.add(
                mToggleFavouriteRelay.observeOn(Schedulers.io())
                .flatMapCompletable(id -> toggleFavourite(id).onErrorComplete())
                .subscribe(RxObserver::ignore, SafeLog::log)
        );
        Log.d("PLAYLIST","subscribeToggleFavouriteEvents");
    }

    private void subscribeLiveTrack() {
        mDisposablesOnStop.add(
                mLiveSongProvider
                        .liveSongs()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onLiveTrackChanged, SafeLog::log)
        );
    }

    private void subscribePlaylist() {
        // The timer triggers refreshing of playlist when a current song is continued to play
        Flowable<Long> timer = Flowable.interval(0L, PLAYLIST_ITEM_REFRESH_TIME_MS, TimeUnit.MILLISECONDS);
        Flowable<Track> currentTrack = currentTrackWithoutImage().toFlowable(BackpressureStrategy.LATEST);
        // Favourites are subscribed on the io scheduler.
        Flowable<List<RadioPlaylistItem>> favouriteItems = mFavouritesProvider.items().subscribeOn(Schedulers.io());

        mDisposablesOnStop.add(
                Flowable
                        .combineLatest(mRadioPlaylistProvider.lastItems(), timer, currentTrack, favouriteItems, PlayerModel::combinePlaylistInputs)
                        // Playlist items are built on the io thread
                        .observeOn(Schedulers.io())
                        .flatMapSingle(this::createPlaylistItem)
                        .subscribe(mPlaylistRelay::accept, SafeLog::log)
        );
    }

    /**
     * Looks up the recent item with this played-song id in the first snapshot of the playlist. If
     * favourites hold the same song, each match is reported and removed. Otherwise a
     * NoSuchElementException routes to the add path. Example: id 42 played and not favourited
     * gives an empty match, then the error, then defaultError adds it. If id 42 is not among
     * recent items, both paths find nothing and the call completes without change.
     */
    @NonNull
    private Completable toggleFavourite(long playedSongId) {
        Log.d("PLAYLIST","toggleFavourite");
        // Takes only the first emission, a snapshot of favourites at toggle time.
        Observable<RadioPlaylistItem> favouriteItems =
                mFavouritesProvider.items()
                        .firstElement()
                        .flatMapObservable(Observable::fromIterable);
        // Marker error meaning the song is not a favourite; onErrorResumeNext turns only this type
        // into the add path and passes any other error through.
        Observable<RadioPlaylistItem> error = Observable
                .error(new NoSuchElementException());
        // If the id is missing, the Maybe completes empty and flatMapCompletable completes without
        // adding anything.
        Completable defaultError =  mRadioPlaylistProvider.lastItems()
                .firstElement()
                .flatMapObservable(Observable::fromIterable)
                .filter(i -> i.getPlayedSongId() == playedSongId)
                .firstElement()
                .doOnSuccess(mFavouritesAnalyticsHelper::reportAddToFavorites)
                .flatMapCompletable(mFavouritesProvider::addItem);
        return mRadioPlaylistProvider.lastItems()
                .firstElement()
                .flatMapObservable(Observable::fromIterable)
                .filter(i -> i.getPlayedSongId() == playedSongId)
                .firstElement()
                .flatMapObservable(playlistItem -> favouriteItems
                        .filter(f -> f.hasSameSong(playlistItem)))
                .switchIfEmpty(observer -> error.subscribe(observer))
                .doOnNext(mFavouritesAnalyticsHelper::reportRemoveFromFavorites)
                .flatMapCompletable(mFavouritesProvider::removeItem)
                .onErrorResumeNext(err -> err instanceof NoSuchElementException ? defaultError : Completable.error(err));
    }

    @NonNull
    private static PlaylistPipelineItem combinePlaylistInputs(@NonNull List<RadioPlaylistItem> radioPlaylistItems,
                                                              long tick,
                                                              @NonNull Track track,
                                                              @NonNull List<RadioPlaylistItem> favouriteItems) {
        throwIfNull(radioPlaylistItems, track);
        // The tick is dropped here; it has already done its job of causing this emission.
        return new PlaylistPipelineItem(radioPlaylistItems, track, favouriteItems);
    }

    @NonNull
    private Single<List<PlaylistItem>> createPlaylistItem(@NonNull PlaylistPipelineItem item) {
        throwIfNull(item);
        return mPlaylistItemFactory.createItems(item.getRadioPlaylistItems(), item.getCurrentTrack(),
                item.getFavouriteItems());
    }

    private void updatePlaylistIfEmpty() {
        // Refreshes only when no playlist has been built yet, for example on the first start;
        // later starts keep showing the existing list.
        if (!mPlaylistRelay.hasValue()) {
            updatePlaylist(false);
        }
    }

    /**
     * With cancelCurrentRequest true, a running request is disposed and replaced; with false, a
     * running request is left alone and the call returns. Success and error both go through
     * cancelPlaylistUpdate on the main thread, which sets the field back to null so the next call
     * can start a new request.
     */
    private void updatePlaylist(boolean cancelCurrentRequest) {
        if (mPlaylistUpdateDisposable != null) {
            if (cancelCurrentRequest) {
                cancelPlaylistUpdate();
            } else {
                return;
            }
        }
        mPlaylistUpdateDisposable = mRadioPlaylistProvider
                .updateLastItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::cancelPlaylistUpdate, e -> cancelPlaylistUpdate());
    }

    private void cancelPlaylistUpdate() {
        // Accepts a null field, and disposing a request that has already finished has no further
        // effect.
        if (mPlaylistUpdateDisposable != null) {
            mPlaylistUpdateDisposable.dispose();
        }
        mPlaylistUpdateDisposable = null;
    }

    @Value
    private static class PlaylistPipelineItem {

        private List<RadioPlaylistItem> radioPlaylistItems;

        private Track currentTrack;

        private List<RadioPlaylistItem> favouriteItems;
    }
}
