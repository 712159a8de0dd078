/*
 * Drives the favourites screen. start() shows progress and subscribes to the model's current
 * track, playback state and playlist streams, delivering each value to the view on the Android
 * main thread. Play and favourite clicks go straight to the model. The two actions buttons first
 * look up an iTunes link, then ask the router to open the song's actions. All subscriptions share
 * one CompositeDisposable, which stop() clears so a later start() can subscribe again. destroy()
 * does nothing.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.screen.favourites.FavouritesContract.Model;
import ru.vellanix.apps.ultima.screen.favourites.FavouritesContract.Presenter;
import ru.vellanix.apps.ultima.screen.favourites.FavouritesContract.View;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.throwables.Impossibru;

import static ru.vellanix.core.util.Assertions.throwIfNull;

final class FavouritesPresenter implements Presenter {

    /**
     * A two-second limit, applied to each iTunes lookup and to waiting for the first current
     * track.
     */
    private static final int ITUNES_URL_TIMEOUT_MS = 2000;

    private final View mView;
    private final Model mModel;
    private final MainRouter mRouter;
    /**
     * Holds every live subscription. clear() disposes them but leaves the container reusable,
     * which a later start() relies on.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public FavouritesPresenter(@NonNull View view, @NonNull Model model, @NonNull MainRouter router) {
        throwIfNull(view, model, router);
        mView = view;
        mModel = model;
        mRouter = router;
    }

    @Override
    public void start() {
        mView.showProgress();
        subscribeCurrentTrack();
        subscribePlaybackState();
        subscribePlaylist();
    }

    @Override
    public void stop() {
        mDisposables.clear();
    }

    @Override
    public void onPlayButtonClick() {
        Model model = mModel;
        model.togglePlayback();
    }

    @Override
    public void onPlaylistItemFavouriteButtonClick(@NonNull PlaylistItem item) {
        Model model = mModel;
        model.togglePlaylistItemFavouriteStatus(item.getId());
    }

    /**
     * Uses the tapped item's own title and subtitle. The lookup runs on the io scheduler and its
     * result is delivered on the main thread. The router receives the subtitle before the title,
     * and null in place of an empty link.
     */
    @Override
    public void onPlaylistItemActionsButtonClick(@NonNull PlaylistItem playlistItem) {
        throwIfNull(playlistItem);

        String title = playlistItem.getTitle();
        String subtitle = playlistItem.getSubtitle();

        throwIfNull(playlistItem);

        // An empty string marks a missing or failed iTunes lookup
        mDisposables.add(mModel.itunesUrl(title, subtitle)
                .timeout(ITUNES_URL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .onErrorReturn(t -> "")
                .defaultIfEmpty("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        itunesUrl -> mRouter.openActionsWithSong(subtitle, title, TextUtils.isEmpty(itunesUrl) ? null :
                                itunesUrl),
                        SafeLog::log
                )
        );
    }

    @Override
    public void onActionsButtonClick() {
        // Takes only the first current track and waits at most two seconds for it. If none arrives
        // in time, the timeout error goes to SafeLog and no actions open. The lookup has its own
        // timeout and empty-string fallback, so a failed search still opens the actions, with a
        // null link. The Pair keeps the track together with its url after the flatMap.
        mDisposables.add(mModel.currentTrack()
                .firstElement()
                .timeout(ITUNES_URL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .flatMap(track -> mModel.itunesUrl(track.getTitle(), track.getSubtitle())
                        .timeout(ITUNES_URL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        .onErrorReturn(t -> "")
                        .defaultIfEmpty("")
                        .map(url -> Pair.create(track, url))
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                            Track track = result.first;
                            mRouter.openActionsWithSong(track.getSubtitle(), track.getTitle(),
                                    TextUtils.isEmpty(result.second) ? null : result.second);
                        },
                        SafeLog::log
                )
        );
    }

    private void onCurrentTrackChanged(@NonNull Track currentTrack) {
        throwIfNull(currentTrack);
        // NO_TRACK is compared by identity, so only that sentinel instance clears the header with
        // three nulls.
        if (currentTrack == Track.NO_TRACK) {
            mView.setCurrentTrack(null, null, null);
        } else {
            mView.setCurrentTrack(
                    currentTrack.getTitle(),
                    currentTrack.getSubtitle(),
                    currentTrack.getImageUri()
            );
        }
    }

    private void onPlaybackState(@NonNull PlaybackState playbackState) {
        throwIfNull(playbackState);
        // ERROR is shown the same as paused. Any other value falls to the default and throws
        // Impossibru, so a new PlaybackState constant needs its own case here.
        switch (playbackState) {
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
        throwIfNull(list);
        // An empty playlist shows the dedicated empty state instead of an empty list.
        if (list.isEmpty()) {
            mView.showNoPlaylistItems();
            return;
        }
        mView.showPlaylistItems(list);
    }

    /**
     * Only delivery is moved to the main thread; upstream work runs wherever the model's stream
     * schedules it. An error is logged and ends this subscription until the next start().
     */
    private void subscribeCurrentTrack() {
        mDisposables.add(mModel.currentTrack()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCurrentTrackChanged, SafeLog::log)
        );
    }

    /**
     * Like the current track stream, only delivery goes to the main thread, and an error ends the
     * subscription after it is logged.
     */
    private void subscribePlaybackState() {
        mDisposables.add(mModel.playbackState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPlaybackState, SafeLog::log)
        );
    }

    /**
     * Each emitted list replaces what the view shows, through onPlaylistChanged.
     */
    private void subscribePlaylist() {
        mDisposables.add(mModel.playlistItems()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPlaylistChanged, SafeLog::log)
        );
    }

    /**
     * Left empty; subscriptions are released in stop() instead.
     */
    @Override
    public void destroy() {

    }
}
