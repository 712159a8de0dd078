/*
 * Declares the roles of the player screen. The View shows art, song rows and the play or pause
 * state. The Presenter receives lifecycle events and button taps. The Model exposes the track, the
 * playback state and the rows as streams, and carries out playback, favourite and iTunes-link
 * requests.
 */
package ru.vellanix.apps.ultima.screen.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.Flowable;
import io.reactivex.Maybe;

import java.util.List;

import ru.vellanix.apps.ultima.model.entity.PlaybackState;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.core.presenter.BasePresenter;
import ru.vellanix.core.presenter.PresenterHolder;

/**
 * The player screen: the model and presenter follow the fragment's lifecycle from start to stop.
 */
public interface PlayerContract {

    interface View extends PresenterHolder<Presenter> {
        void setBackgroundImageUri(@Nullable ArtUri artUri);

        void setPlaylistItems(@NonNull List<PlaylistItem> items);

        void showPlayingState();

        void showPausedState();
    }

    interface Presenter extends BasePresenter, LifecycleObserver {
        /**
         * With OnLifecycleEvent, these run automatically once the presenter is added as an
         * observer of the fragment's Lifecycle, in the order start, stop, destroy.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void start();

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void stop();

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void destroy();

        void onPlayButtonClick();

        void onLikeButtonClick();

        void onDislikeButtonClick();

        void onAlarmButtonClick();

        void onEqualizerButtonClick();

        void onFavourites();

        void onShareButtonClick();

        void onPlaylistItemFavouriteButtonClick(@NonNull PlaylistItem item);

        void onPlaylistItemActionsButtonClick(@NonNull PlaylistItem item);
    }

    interface Model extends LifecycleObserver {
        /**
         * Same lifecycle binding as the presenter, so the model starts and stops with the fragment
         * without explicit calls.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void start();

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void stop();

        @NonNull
        Flowable<Track> currentTrack();

        @NonNull
        Flowable<PlaybackState> playbackState();

        @NonNull
        Flowable<List<PlaylistItem>> playlistItems();

        void togglePlayback();

        void togglePlaylistItemFavouriteStatus(long playedSongId);

        /**
         * A Maybe, so a song without an iTunes link can complete empty instead of failing.
         */
        Maybe<String> itunesUrl(@NonNull PlaylistItem item);
    }
}
