/*
 * Polls RadioPlaylistProvider for the song now on air and reports changes to a Listener. Each poll
 * waits on an Rx timer and flags itself in progress on the main thread. It then saves the request
 * time on an io thread, fetches and converts the current item, and returns to the main thread to
 * dispatch it and schedule the next poll. Delays follow the song's expected end, else a 20 s
 * freshness window, and are stretched so requests stay at least 5 s apart. The last request time
 * and song persist in LiveBroadcastSongRepository.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

final class LiveBroadcastSongModel {

    private static final long UNKNOWN_TIME = -1;
    private static final long RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Период неактуальности данных
     */
    private static final long EXPIRATION_TIME_MILLIS = TimeUnit.SECONDS.toMillis(20);
    /**
     * Период между последующими запросами
     */
    private static final long THROTTLING_TIME_MILLIS = TimeUnit.SECONDS.toMillis(5);

    interface Listener {
        void onSongChanged(@Nullable Song song);
    }

    @NonNull
    private LiveBroadcastSongModel.Listener mListener;

    @NonNull
    private final RadioPlaylistProvider mPlaylistProvider;
    @NonNull
    private final TimeProvider mTimeProvider;
    @NonNull
    private final LiveBroadcastSongRepository mRepository;

    /**
     * Может быть null
     */
    @Nullable
    private Song mCurrentSong;

    /**
     * Set on the main thread when the timer fires and cleared by cancelTrackLoading. While it is
     * set, loadTrack ignores new requests, whereas a timer that is still pending is disposed and
     * replaced.
     */
    private boolean mLoadingInProgress;

    @Nullable
    private Disposable mDisposable;

    /**
     * Время последнего запроса
     */
    private volatile long mLastRequestTimeMs = UNKNOWN_TIME;

    public LiveBroadcastSongModel(@NonNull RadioPlaylistProvider playlistProvider,
                                  @NonNull TimeProvider timeProvider,
                                  @NonNull LiveBroadcastSongRepository repository,
                                  @NonNull LiveBroadcastSongModel.Listener listener) {
        Assertions.throwIfNull(playlistProvider, timeProvider, repository, listener);
        mPlaylistProvider = playlistProvider;
        mTimeProvider = timeProvider;
        mRepository = repository;
        mListener = listener;
        // May call the listener before the constructor returns, when a saved song is still fresh.
        loadState(mRepository);
    }

    /**
     * Call from main thread
     */
    public void start() {
        // With no song and no saved request time, the first poll runs at once.
        scheduleLoading(mCurrentSong);
    }

    /**
     * Call from main thread
     */
    public void stop() {
        cancelTrackLoading();
    }

    /**
     * Call from main thread
     */
    public void forceUpdate() {
        // Zero delay, but still subject to the 5 s throttle.
        loadSongWithThrottling(0);
    }

    private void loadState(@NonNull LiveBroadcastSongRepository repository) {
        final long lastTimeMs = repository.getLastRequestTimeMs();
        // The saved time is restored even when it is too old to reuse the song, so the throttle
        // and the freshness window still count from it. A time saved 12 s ago restores the song;
        // one saved 25 s ago does not.
        if (lastTimeMs != LiveBroadcastSongRepository.UNKNOWN_VALUE) {
            mLastRequestTimeMs = lastTimeMs;
            final long diff = mTimeProvider.getTimeMs() - mLastRequestTimeMs;
            if (diff < EXPIRATION_TIME_MILLIS) {
                mCurrentSong = mRepository.getSong();
                mListener.onSongChanged(mCurrentSong);
            }
        }
    }

    private void scheduleLoading(@Nullable Song song) {
        final long now = mTimeProvider.getTimeMs();
        final long delay;
        // Songs built by toTrack always have UNKNOWN_DURATION and land here. The next poll is due
        // when the last request turns 20 s old, so a request 8 s ago gives 12000 ms. An unknown
        // time makes diff Long.MAX_VALUE and the delay 0.
        if (song == null || song.getDuration() == Song.UNKNOWN_DURATION || song.getPlayedAt() == Song.UNKNOWN_TIME) {
            final long diff = mLastRequestTimeMs == UNKNOWN_TIME ? Long.MAX_VALUE : mTimeProvider.getTimeMs() - mLastRequestTimeMs;
            delay = Math.max(EXPIRATION_TIME_MILLIS - diff, 0);
        } else {
            // With a known start and duration, poll at the expected end, or at once if it has
            // passed.
            final long estimatedEndTime = song.getPlayedAt() + song.getDuration();
            final boolean hasPassed = now >= estimatedEndTime;
            delay = hasPassed ? 0 : estimatedEndTime - now;
        }

        loadSongWithThrottling(delay);

    }

    /**
     * Raises the delay to whatever remains of the 5 s throttle: a last request 2 s ago with delay
     * 0 gives 3000 ms.
     */
    private void loadSongWithThrottling(long delay) {
        final long diff = mLastRequestTimeMs == UNKNOWN_TIME ? Long.MAX_VALUE : mTimeProvider.getTimeMs() - mLastRequestTimeMs;
        final long safeThrottlingTimeMillis = Math.max(0, THROTTLING_TIME_MILLIS - diff);
        final long alignedDelay = Math.max(delay, safeThrottlingTimeMillis);
        loadTrack(alignedDelay);
    }

    private void loadTrack(long delayMillis) {
        if (!mLoadingInProgress) {
            cancelTrackLoading();
            // An item, an error and completion without an item go to the three handlers below.
            mDisposable = Completable.timer(delayMillis, TimeUnit.MILLISECONDS)
                    /*synchronize*/
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> mLoadingInProgress = true)
                    .observeOn(Schedulers.io())
                    .doOnComplete(this::saveLastRequestTime)
                    .andThen(mPlaylistProvider.currentItem())
                    /*map to Track*/
                    .map(this::toTrack)
                    /*return to main thread*/
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCurrentTrackReceived, this::onError, this::onNoTrackReceived);
        }
    }

    private void onCurrentTrackReceived(@NonNull Song song) {
        // Clearing the in-progress flag first lets scheduleLoading start the next timer instead of
        // being ignored.
        cancelTrackLoading();
        Assertions.throwIfNull(song);
        dispatchTrack(song);
        scheduleLoading(song);
    }

    private void onNoTrackReceived() {
        // No current item counts as no song: listeners get null, and the next poll follows the
        // freshness window.
        cancelTrackLoading();
        dispatchTrack(null);
        scheduleLoading(null);
    }

    private void onError(@NonNull Throwable throwable) {
        cancelTrackLoading();
        Assertions.throwIfNull(throwable);
        dispatchTrack(null);
        // Retries after 10 s by calling loadTrack directly, without the throttle calculation.
        loadTrack(RETRY_DELAY_MILLIS);
    }

    private void dispatchTrack(@Nullable Song track) {
        if (!Utils.equalsObjects(mCurrentSong, track)) {
            mCurrentSong = track;
            mRepository.saveSong(track);
            mListener.onSongChanged(track);
        }
    }

    private void saveLastRequestTime() {
        // Runs on the io thread while other reads happen on the main thread, hence the volatile
        // field.
        final long time = mLastRequestTimeMs = mTimeProvider.getTimeMs();
        mRepository.saveLastRequestTimeMs(time);
    }

    @NonNull
    private Song toTrack(@NonNull RadioPlaylistItem item) {
        Assertions.throwIfNull(item);
        final ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song song = item.getSong();
        final String artist = song == null ? null : song.getArtist();
        final String title = song == null ? null : song.getTitle();
        // Missing song data gives a null artist and title; a missing timestamp gives UNKNOWN_TIME.
        final long timestamp = item.getTimestamp() == null ? UNKNOWN_TIME : item.getTimestamp().getTime();
        return new Song(artist, title, Song.UNKNOWN_DURATION, timestamp);
    }

    private void cancelTrackLoading() {
        mLoadingInProgress = false;
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

}
