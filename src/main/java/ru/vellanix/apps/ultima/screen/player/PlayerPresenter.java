/*
 * Drives the player screen. start subscribes to the model's current-track, playback-state and
 * playlist streams, and each emission is moved to the main thread and forwarded to the view.
 * Button handlers either call the model, open a route through MainRouter, or, for share and item
 * actions, run a one-off stream whose result opens a route. Every subscription joins one
 * CompositeDisposable, which stop clears. start may run again after stop, because clear, unlike
 * dispose, leaves the container usable.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.providers.sharedtext.SharedTextProvider;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

final class PlayerPresenter implements PlayerContract.Presenter {

    /**
     * Upper bound on waiting for the iTunes URL before the actions screen opens without one.
     */
    private static final int ITUNES_URL_TIMEOUT_MS = 2000;
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    private final PlayerContract.View mView;
    private final PlayerContract.Model mModel;
    private final MainRouter mRouter;
    private final SharedTextProvider mSharedTextProvider;

    public PlayerPresenter(@NonNull PlayerContract.View view, @NonNull PlayerContract.Model model,
                           @NonNull MainRouter router, @NonNull SharedTextProvider sharedTextProvider) {
        Assertions.throwIfNull(view, model, router);
        mView = view;
        mModel = model;
        mRouter = router;
        mSharedTextProvider = sharedTextProvider;
    }

    @Override
    public void start() {
        subscribeCurrentTrack();
        subscribePlaybackState();
        subscribePlaylist();
    }

    @Override
    public void stop() {
        // Pending share and item-action lookups are dropped too, so their screens never open after
        // stop.
        mDisposables.clear();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void onPlayButtonClick() {
        mModel.togglePlayback();
    }

    @Override
    public void onLikeButtonClick() {

    }

    @Override
    public void onDislikeButtonClick() {

    }

    @Override
    public void onAlarmButtonClick() {

    }

    @Override
    public void onEqualizerButtonClick() {

    }

    @Override
    public void onFavourites() {
        mRouter.openFavourites();
    }

    /**
     * Shares the track current at the click: only the first emission opens the share screen, and
     * the subscription joins mDisposables, so stop drops it if it is still waiting.
     */
    @Override
    public void onShareButtonClick() {
        Disposable disposable = mModel.currentTrack()
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(track -> {
                    mRouter.openShare(mSharedTextProvider.getText(track));
                }, SafeLog::log);

        mDisposables.add(disposable);
    }

    @Override
    public void onPlaylistItemFavouriteButtonClick(@NonNull PlaylistItem item) {
        Log.d("PLAYLIST", "onPlaylistItemFavouriteButtonClick");
        // Only the item's id reaches the model, which performs the toggle.
        mModel.togglePlaylistItemFavouriteStatus(item.getId());
    }

    @Override
    public void onPlaylistItemActionsButtonClick(@NonNull PlaylistItem item) {
        Assertions.throwIfNull(item);
        // If no URL arrives within ITUNES_URL_TIMEOUT_MS, timeout raises an error that
        // onErrorReturn turns into "". The actions screen then still opens, with a null URL, after
        // about 2000 ms. The lookup is subscribed on the io scheduler, and its result is delivered
        // on the main thread, where the router runs.
        Disposable disposable = mModel.itunesUrl(item)
                .timeout(ITUNES_URL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .onErrorReturn(e -> "")
                .defaultIfEmpty("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // "" is the sentinel for "no url" set by onErrorReturn/defaultIfEmpty above
                    s = TextUtils.isEmpty(s) ? null : s;
                    // The subtitle goes first and the title second in this router call.
                    mRouter.openActionsWithSong(item.getSubtitle(), item.getTitle(), s);
                }, SafeLog::log);

        mDisposables.add(disposable);
    }

    private void onCurrentTrackChanged(@NonNull Track track) {
        Assertions.throwIfNull(track);
        // Only the background image follows the current track here.
        mView.setBackgroundImageUri(track.getImageUri());
    }

    private void onPlaybackState(@NonNull PlaybackState state) {
        Assertions.throwIfNull(state);
        // ERROR shows the same paused state as NOT_PLAYING. Any other PlaybackState value reaches
        // default and throws Impossibru.
        switch (state) {
            case PLAYING:
                mView.showPlayingState();
                break;
            case NOT_PLAYING:
                mView.showPausedState();
                break;
            case ERROR:
                mView.showPausedState();
                break;
            default:
                throw new Impossibru();
        }
    }

    private void onPlaylistChanged(@NonNull List<PlaylistItem> list) {
        Assertions.throwIfNull(list);
        mView.setPlaylistItems(list);
    }

    private void subscribeCurrentTrack() {
        // An error is logged and ends the stream, so the view gets no further track updates until
        // start subscribes again.
        Disposable disposable = mModel.currentTrack()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCurrentTrackChanged, SafeLog::log);

        mDisposables.add(disposable);
    }

    private void subscribePlaybackState() {
        Disposable disposable = mModel.playbackState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPlaybackState, SafeLog::log);

        mDisposables.add(disposable);
    }

    private void subscribePlaylist() {
        Disposable disposable = mModel.playlistItems()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPlaylistChanged, SafeLog::log);

        mDisposables.add(disposable);
    }
}
