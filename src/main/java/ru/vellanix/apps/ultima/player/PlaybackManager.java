/*
 * Plays a media-session queue through a replaceable Playable and turns player events into session
 * queue, metadata and playback-state callbacks. Commands such as loadQueue, start, pause, skip and
 * seek choose a queue item and forward it to the current Playable. The Playable reports back
 * through setPlaybackState, setPlaybackError, setPlaybackCompleted, setMediaMetadata and
 * setAudioSessionId, and each of these ignores any Playable other than the current one. An error
 * on a live item, or with repeat enabled, schedules a delayed restart on a Handler; retries stop
 * once a series has run past one minute. An optional placeholder Playable is started during
 * buffering or reconnection and paused once playback settles.
 */
package ru.vellanix.apps.ultima.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.core.util.Assertions;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_CONNECTING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM;

public final class PlaybackManager {

    /**
     * The only message the handler acts on; cancelPendingOperations removes all pending ones.
     */
    private static final int MESSAGE_RESTART = 1;

    /**
     * Besides marking "no restart series", this value is reported as the active queue id when
     * there is no current item.
     */
    private static final long UNKNOWN_TIME = -1;

    /**
     * Step size for rewind and fastForward: with the position at 95000 ms, fastForward seeks to
     * 105000.
     */
    private static final long REWIND_TIME_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private static final long FAST_FORWARD_TIME_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Delay between an accepted error and the restart() it schedules.
     */
    private static final long RESTART_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Errors inside this window from the first error of a series are retried. With the first error
     * at t=0, an error at 30 s schedules another restart, but an error at 61 s gives up and moves
     * to the next item.
     */
    private static final long MAX_RESTART_TIME_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Full volume, applied to a Playable only when no fadeout is in progress.
     */
    private static final float MAX_VOLUME = 1f;

    /**
     * Receiver of everything this manager publishes; it may be absent, in which case dispatches
     * are dropped.
     */
    interface Callback extends OnAudioSessionIdListener {

        void onQueueChanged(@Nullable CharSequence title, @NonNull List<MediaSessionCompat.QueueItem> queue);

        void onMetadataChanged(@Nullable MediaMetadataCompat metadata);

        void onPlaybackStateChanged(@NonNull PlaybackStateCompat state);
    }

    /**
     * Player abstraction driven by this manager; implementations report back through the host set
     * by setHostCallback, and null detaches them.
     */
    interface Playable {

        void setVolume(float volume);

        float getVolume();

        void setHostCallback(@Nullable PlaybackManager manager);

        /**
         * Loads and plays new media; playQueueItem passes the startPlaying flag from loadQueue
         * here and true on every other path.
         */
        void start(@NonNull String id, @NonNull Uri uri, boolean preparing);

        void start();

        void pause();

        void stop(boolean reset);

        void seekTo(int position);

        long getCurrentPosition();

        long getBufferedPosition();

        long getAllowedActions();
    }

    /**
     * Runs restart() for MESSAGE_RESTART and returns false for any other message so it falls
     * through to default handling.
     */
    private final Handler.Callback mHandlerCallback = (message) -> {
        if (message.what == MESSAGE_RESTART) {
            restart();
            return true;
        }
        return false;
    };

    private Context mContext;
    private Callback mCallback;

    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so that thread
     * must have one, and scheduled restarts run on it.
     */
    private final Handler mHandler = new Handler(mHandlerCallback);
    private final MetadataHelper mMetadataHelper;
    private final AudioFocusHelper mAudioFocusHelper;

    /**
     * Owned copy of the session queue: replaced by loadQueue, cleared by stop, and patched in
     * place for live items by setMediaMetadata.
     */
    private final ArrayList<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * Item being played, or null when nothing is selected; setMediaMetadata may swap it for a new
     * instance that keeps the same queue id.
     */
    @Nullable
    private MediaSessionCompat.QueueItem mCurrentQueueItem;

    /**
     * Non-null only while a fadeout is running; while it is set, volume is not reset to
     * MAX_VOLUME.
     */
    private VolumeFadeoutHelper mVolumeFadeoutHelper;
    private Playable mPlayable;
    /**
     * Created once, in playQueueItem, when the NOCONNECTION_PLAYER_ENABLED resource is true, and
     * dropped only by stop().
     */
    private Playable mPlaceholderPlayable;

    /**
     * With repeat on, a completed item plays again and any error is retried, not only errors on
     * live items.
     */
    private boolean mRepeatEnabled = true;

    /**
     * Elapsed-realtime start of the current restart series, or UNKNOWN_TIME when no series is running.
     */
    private long mRestartSeriesTime = UNKNOWN_TIME;

    /**
     * State last reported for the current Playable; setPlaybackError reads it to decide whether to
     * start the placeholder.
     */
    private int mLastPlayableState = STATE_NONE;

    PlaybackManager(@NonNull Context context) {
        Assertions.throwIfNull(context);
        mContext = context;

        ArtManager artManager = UltimaProvidersFactory.getInstance(context).getArtManager();
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioFocusHelper = new AudioFocusHelper(audioManager);
        // MetadataHelper reports resolved metadata back through dispatchMetadata to the callback.
        mMetadataHelper = new MetadataHelper(context, artManager, (metadata) -> dispatchMetadata(metadata));
    }

    void setCallback(@Nullable Callback callback) {
        mCallback = callback;
    }

    void setRepeatEnabled(boolean repeatEnabled) {
        mRepeatEnabled = repeatEnabled;
    }

    /**
     * Replaces the queue and starts from the first playable item at or after startIndex. Items
     * without a media id or URI are skipped, so startIndex 2 with item 2 lacking a URI plays item
     * 3. If no item qualifies, metadata is cleared and a paused state is reported.
     */
    void loadQueue(
        @NonNull List<MediaSessionCompat.QueueItem> queue,
        @NonNull Map<String, MediaMetadataCompat> metadata,
        int startIndex,
        boolean startPlaying) {
        log("loadQueue");

        // Drops any scheduled restart so it cannot replay an item from the old queue.
        cancelPendingOperations();
        releaseFadeoutVolumeHelper();

        if (mPlayable != null) {
            // stop(false) keeps the Playable instance so playQueueItem can reuse it.
            mPlayable.stop(false);
        }
        mMetadataHelper.init(metadata);
        mQueue.clear();
        mQueue.ensureCapacity(queue.size());
        mQueue.addAll(queue);
        dispatchQueue();

        // Cleared so playQueueItem sees a change and notifies metadata even for an identical item
        // instance.
        mCurrentQueueItem = null;
        MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, startIndex);
        if (item == null) {
            mMetadataHelper.notifyNoMetadata();
            if (mPlayable != null) {
                // Without a Playable, no state is reported at all.
                setPlaybackState(mPlayable, STATE_PAUSED);
            }
        } else {
            playQueueItem(item, startPlaying);
        }
    }

    /**
     * Returns true when playback was started or resumed. With no current item it plays from index
     * 0. A live item is replayed from the queue because pause() stops live streams instead of
     * pausing them. It returns false when no playable item or no Playable exists.
     */
    boolean start() {
        log("start");

        releaseFadeoutVolumeHelper();
        cancelPendingOperations();

        if (mCurrentQueueItem == null || MusicContentHelper.isLive(mCurrentQueueItem)) {
            @SuppressWarnings("CodeBlock2Expr")
            int currentIndex = mCurrentQueueItem == null
                ? 0
                : MusicContentHelper.findQueueItemIndex(mQueue, mCurrentQueueItem.getDescription().getMediaId());
            MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, currentIndex);
            if (item != null) {
                playQueueItem(item, true);
                return true;
            }
            return false;
        } else if (mPlayable != null) {
            // The fade was cancelled above, so this restores volume that a partial fadeout may
            // have lowered.
            if (mVolumeFadeoutHelper == null) {
                mPlayable.setVolume(MAX_VOLUME);
            }
            mPlayable.start();
            return true;
        }
        return false;
    }

    /**
     * Fired by the handler after an error. It replays the current item, located again by media id,
     * or else the first playable item from index 0.
     */
    private void restart() {
        log("restart");

        cancelPendingOperations();

        @SuppressWarnings("CodeBlock2Expr")
        int currentIndex = mCurrentQueueItem == null
            ? 0
            : MusicContentHelper.findQueueItemIndex(mQueue, mCurrentQueueItem.getDescription().getMediaId());
        MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, currentIndex);
        if (item != null) {
            playQueueItem(item, true);
        }
    }

    /**
     * Live items are stopped instead of paused, and because of that the paused state is reported
     * here by hand; start() later replays them from the queue.
     */
    void pause() {
        log("pause");

        cancelPendingOperations();
        releaseFadeoutVolumeHelper();
        if (mPlayable != null) {
            if (MusicContentHelper.isLive(mCurrentQueueItem)) {
                mPlayable.stop(false);
                setPlaybackState(mPlayable, STATE_PAUSED);
            } else {
                mPlayable.pause();
            }
        }
    }

    /**
     * Reuses a running fadeout helper. When the fade ends it pauses and drops the helper; start,
     * pause and loadQueue cancel the fade early.
     */
    void pauseWithFadeout(int timeMillis) {
        if (mPlayable != null) {
            mVolumeFadeoutHelper = mVolumeFadeoutHelper == null ? new VolumeFadeoutHelper(mPlayable) : mVolumeFadeoutHelper;
            mVolumeFadeoutHelper.fadeout(timeMillis, () -> {
                pause();
                releaseFadeoutVolumeHelper();
            });
        }
    }

    /**
     * The state NONE must be reported before mPlayable is nulled, because setPlaybackState ignores
     * any Playable that is not the current one. Host callbacks are detached so dropped players
     * stop reporting.
     */
    void stop() {
        log("stop");

        cancelPendingOperations();
        if (mPlayable != null) {
            mPlayable.stop(false);
        }
        mQueue.clear();
        mMetadataHelper.shutdown();
        releaseFadeoutVolumeHelper();
        dispatchQueue();
        mCurrentQueueItem = null;
        mMetadataHelper.notifyNoMetadata();
        if (mPlayable != null) {
            setPlaybackState(mPlayable, STATE_NONE);
            mPlayable.setHostCallback(null);
            mPlayable = null;
        }
        if (mPlaceholderPlayable != null) {
            mPlaceholderPlayable.setHostCallback(null);
            mPlaceholderPlayable.stop(false);
            mPlaceholderPlayable = null;
        }
    }

    /**
     * stop() only shuts MetadataHelper down; destroy() is applied here after it.
     */
    void release() {
        log("release");
        stop();
        mMetadataHelper.destroy();
    }

    /**
     * The position is passed through unchecked; any clamping is left to the Playable.
     */
    void seekTo(int position) {
        if (mPlayable != null) {
            mPlayable.seekTo(position);
        }
    }

    void fastForward() {
        if (mPlayable != null) {
            // The sum is cast to int, and no upper bound is applied here.
            mPlayable.seekTo((int) (mPlayable.getCurrentPosition() + FAST_FORWARD_TIME_MILLIS));
        }
    }

    void rewind() {
        if (mPlayable != null) {
            // No lower bound here: rewinding at 4000 ms requests -6000.
            mPlayable.seekTo((int) (mPlayable.getCurrentPosition() - REWIND_TIME_MILLIS));
        }
    }

    /**
     * Does nothing when the id is already current or is not in the queue (index -1 gives null). If
     * the target lacks a media id or URI, the next playable item after it is played instead.
     */
    void skipToQueueItem(long queueItemId) {
        cancelPendingOperations();
        if (mCurrentQueueItem != null && mCurrentQueueItem.getQueueId() == queueItemId) {
            return;
        }
        int nextIndex = findQueueItemById(mQueue, queueItemId);
        MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, nextIndex);
        if (item != null) {
            playQueueItem(item, true);
        }
    }

    /**
     * Returns false without a current item or past the end. If the current id is gone from the
     * queue, the index becomes -1 + 1 = 0 and the first playable item plays.
     */
    boolean skipToNextQueueItem() {
        cancelPendingOperations();
        if (mCurrentQueueItem == null) {
            return false;
        }
        int nextIndex = findQueueItemById(mQueue, mCurrentQueueItem.getQueueId()) + 1;
        MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, nextIndex);
        if (item != null) {
            playQueueItem(item, true);
            return true;
        }
        return false;
    }

    /**
     * Because findQueueItemAt scans forward, a previous item without a URI is skipped toward the
     * current one. With [A without URI, B current], index 0 yields B, which restarts.
     */
    boolean skipToPreviousQueueItem() {
        cancelPendingOperations();
        if (mCurrentQueueItem == null) {
            return false;
        }
        int nextIndex = findQueueItemById(mQueue, mCurrentQueueItem.getQueueId()) - 1;
        MediaSessionCompat.QueueItem item = findQueueItemAt(mQueue, nextIndex);
        if (item != null) {
            playQueueItem(item, true);
            return true;
        }
        return false;
    }

    /**
     * Restarts are the only operations queued on the handler.
     */
    private void cancelPendingOperations() {
        mHandler.removeMessages(MESSAGE_RESTART);
    }

    /**
     * Handles only live items. When the player-reported title or subtitle differs from the stored
     * metadata, the current queue item is rebuilt from the player's description under the same
     * queue id, written back into mQueue, and the queue and metadata are republished.
     */
    void setMediaMetadata(@NonNull Playable playable, @NonNull MediaMetadataCompat metadata) {
        if (playable == mPlayable) {
            if (MusicContentHelper.isLive(mCurrentQueueItem)) {
                String currentQueueItemMediaId = mCurrentQueueItem.getDescription().getMediaId();
                MediaMetadataCompat currentQueueItemMetadata = mMetadataHelper.getMetadata(currentQueueItemMediaId);
                MediaDescriptionCompat currentQueueItemDescription =
                    currentQueueItemMetadata == null ? null : currentQueueItemMetadata.getDescription();

                MediaDescriptionCompat description = metadata.getDescription();
                if (currentQueueItemDescription == null
                    || !TextUtils.equals(currentQueueItemDescription.getTitle(), description.getTitle())
                    || !TextUtils.equals(currentQueueItemDescription.getSubtitle(), description.getSubtitle())) {
                    mCurrentQueueItem = new MediaSessionCompat.QueueItem(description, mCurrentQueueItem.getQueueId());
                    for (int i = 0; i < mQueue.size(); i++) {
                        if (mQueue.get(i).getQueueId() == mCurrentQueueItem.getQueueId()) {
                            mQueue.set(i, mCurrentQueueItem);
                            break;
                        }
                    }

                    dispatchQueue();
                    mMetadataHelper.onMetadataChangedByPlayer(metadata);
                }
            }
        }
    }

    private void dispatchMetadata(@Nullable MediaMetadataCompat metadata) {
        log("dispatchMediaMetadata");
        if (mCallback != null) {
            mCallback.onMetadataChanged(metadata);
        }
    }

    /**
     * Forwarded only for the current Playable.
     */
    void setAudioSessionId(@NonNull Playable playable, int audioSessionId) {
        if (mCallback != null && playable == mPlayable) {
            mCallback.onAudioSessionId(audioSessionId);
        }
    }

    /**
     * With repeat on, the same item replays. Otherwise it advances, and at the end of the queue it
     * clears the current item and reports paused.
     */
    void setPlaybackCompleted(@NonNull Playable playable) {
        if (playable == mPlayable && mCurrentQueueItem != null) {
            if (mRepeatEnabled) {
                playQueueItem(mCurrentQueueItem, true);
            } else if (!skipToNextQueueItem()) {
                mCurrentQueueItem = null;
                setPlaybackState(playable, STATE_PAUSED);
            }
        }
    }

    /**
     * Metadata is re-notified only when the item instance changes. Any Playable that is not an
     * ExoPlayerPlayable is stopped, detached and replaced, and the placeholder is created at most
     * once.
     */
    private void playQueueItem(@NonNull MediaSessionCompat.QueueItem queueItem, boolean preparing) {
        MediaDescriptionCompat description = queueItem.getDescription();
        String mediaId = description.getMediaId();

        if (mCurrentQueueItem != queueItem) {
            mCurrentQueueItem = queueItem;
            mMetadataHelper.notifyMetadata(mediaId);
        }
        if (!(mPlayable instanceof ExoPlayerPlayable)) {
            if (mPlayable != null) {
                mPlayable.stop(false);
                mPlayable.setHostCallback(null);
                mPlayable = null;
            }
            mPlayable = new ExoPlayerPlayable(mContext, mAudioFocusHelper);
            mPlayable.setHostCallback(this);
        }
        if (mContext.getResources().getBoolean(R.bool.NOCONNECTION_PLAYER_ENABLED) && mPlaceholderPlayable == null) {
            mPlaceholderPlayable = new PlaceholderPlayable(mContext, mAudioFocusHelper);
            mPlaceholderPlayable.setHostCallback(this);
        }

        // Published before start() so clients see the transition before the player's own state
        // changes.
        setPlaybackState(mPlayable, STATE_SKIPPING_TO_QUEUE_ITEM);
        if (mVolumeFadeoutHelper == null) {
            mPlayable.setVolume(MAX_VOLUME);
        }
        mPlayable.start(mediaId, description.getMediaUri(), preparing);
    }

    /**
     * Retries when the item is live or repeat is on, and the series is younger than
     * MAX_RESTART_TIME_MS. Otherwise it ends the series, tries the next item, and reports
     * STATE_ERROR only when no next item can be played.
     */
    void setPlaybackError(@NonNull Playable playable, int errorCode, @Nullable String errorMessage) {
        if (playable == mPlayable) {
            boolean canRestartByCode = MusicContentHelper.isLive(mCurrentQueueItem) || mRepeatEnabled;
            boolean canRestartByTime = mRestartSeriesTime == UNKNOWN_TIME
                || SystemClock.elapsedRealtime() - mRestartSeriesTime < MAX_RESTART_TIME_MS;

            if (canRestartByCode && canRestartByTime) {
                if (mRestartSeriesTime == UNKNOWN_TIME) {
                    // The first error of a series stamps its start; the series ends on
                    // STATE_PLAYING or when this method gives up.
                    mRestartSeriesTime = SystemClock.elapsedRealtime();
                }
                // Keeps a single pending restart, so back-to-back errors push the restart back to
                // 5 s after the latest one.
                cancelPendingOperations();
                // The placeholder covers the gap only if audio was playing when the error arrived.
                if (mLastPlayableState == STATE_PLAYING && mPlaceholderPlayable != null) {
                    mPlaceholderPlayable.start();
                }
                setPlaybackState(mPlayable, STATE_CONNECTING);
                Message message = mHandler.obtainMessage(MESSAGE_RESTART);
                mHandler.sendMessageDelayed(message, RESTART_TIMEOUT_MILLIS);
            } else {
                mRestartSeriesTime = UNKNOWN_TIME;
                if (!skipToNextQueueItem()) {
                    if (mPlaceholderPlayable != null) {
                        mPlaceholderPlayable.pause();
                    }
                    long queueId = mCurrentQueueItem == null ? UNKNOWN_TIME : mCurrentQueueItem.getQueueId();
                    long actions = getPlaybackActions(playable, queueId);
                    // Set directly because this state is dispatched without going through
                    // setPlaybackState.
                    mLastPlayableState = STATE_ERROR;
                    dispatchPlaybackState(
                        new PlaybackStateCompat.Builder()
                            .setState(STATE_ERROR, playable.getCurrentPosition(), 1)
                            .setBufferedPosition(playable.getBufferedPosition())
                            .setErrorMessage(errorCode, errorMessage)
                            .setActiveQueueItemId(queueId)
                            .setActions(actions)
                            .build());
                }
            }
        }
    }

    /**
     * Records and publishes the state of the current Playable. STATE_PLAYING ends any restart
     * series. The placeholder starts on buffering and pauses on playing or paused; any other state
     * leaves it as it is.
     */
    @SuppressLint("WrongConstant")
    void setPlaybackState(@NonNull Playable playable, @PlaybackStateCompat.State int state) {
        if (playable == mPlayable) {
            mLastPlayableState = state;

            if (state == STATE_PLAYING) {
                mRestartSeriesTime = UNKNOWN_TIME;
            }
            long queueId = mCurrentQueueItem == null ? UNKNOWN_TIME : mCurrentQueueItem.getQueueId();
            long actions = getPlaybackActions(playable, queueId);
            dispatchPlaybackState(
                new PlaybackStateCompat.Builder()
                    .setState(state, playable.getCurrentPosition(), 1)
                    .setBufferedPosition(playable.getBufferedPosition())
                    .setActiveQueueItemId(queueId)
                    .setActions(actions)
                    .build());

            if (state == STATE_BUFFERING && mPlaceholderPlayable != null) {
                mPlaceholderPlayable.start();
            } else if ((state == STATE_PLAYING || state == STATE_PAUSED) && mPlaceholderPlayable != null) {
                mPlaceholderPlayable.pause();
            }
        }
    }

    /**
     * Starts from the Playable's own actions, strips the queue and transport bits, then adds the
     * media-id, search, stop and repeat actions. STOP and SET_REPEAT_MODE are cleared and then
     * re-added, so they are present for non-live items. For queue ids [1,2,3] with 1 active,
     * SKIP_TO_QUEUE_ITEM and SKIP_TO_NEXT are set but not SKIP_TO_PREVIOUS, and a one-item queue
     * gets no skip actions.
     */
    private long getPlaybackActions(@NonNull Playable playable, long activeQueueId) {
        long actions = playable.getAllowedActions();
        actions &= ~(PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SET_RATING
            | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
            | PlaybackStateCompat.ACTION_PLAY_FROM_URI
            | PlaybackStateCompat.ACTION_PREPARE
            | PlaybackStateCompat.ACTION_PREPARE_FROM_URI
            | PlaybackStateCompat.ACTION_SET_REPEAT_MODE
            | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE_ENABLED);
        actions |= (PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
            | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SET_REPEAT_MODE);

        // Live items cannot seek, repeat or skip, whatever the Playable allows.
        if (MusicContentHelper.isLive(mCurrentQueueItem)) {
            actions &= ~(PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_SET_REPEAT_MODE
                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        } else {
            if (activeQueueId != UNKNOWN_TIME && mQueue.size() > 1) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
                if (mQueue.get(0).getQueueId() != activeQueueId) {
                    actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
                if (mQueue.get(mQueue.size() - 1).getQueueId() != activeQueueId) {
                    actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
            }
        }

        return actions;
    }

    private void dispatchPlaybackState(@NonNull PlaybackStateCompat state) {
        log("dispatchPlaybackState");
        if (mCallback != null) {
            mCallback.onPlaybackStateChanged(state);
        }
    }

    /**
     * Passes mQueue itself with a null title.
     */
    private void dispatchQueue() {
        log("dispatchQueue");
        if (mCallback != null) {
            mCallback.onQueueChanged(null, mQueue);
        }
    }

    /**
     * Cancels any running fade and forgets the helper, so the next start restores full volume.
     */
    private void releaseFadeoutVolumeHelper() {
        if (mVolumeFadeoutHelper != null) {
            mVolumeFadeoutHelper.cancel();
            mVolumeFadeoutHelper = null;
        }
    }

    /**
     * Linear search by queue id; returns -1 when absent.
     */
    private static int findQueueItemById(@NonNull List<MediaSessionCompat.QueueItem> queue, long queueItemId) {
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            if (queue.get(i).getQueueId() == queueItemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first item at or after index with both a media id and a URI, or null when index
     * is out of range or no later item qualifies.
     */
    @Nullable
    private static MediaSessionCompat.QueueItem findQueueItemAt(@NonNull List<MediaSessionCompat.QueueItem> queue, int index) {
        if (index < 0 || index >= queue.size()) {
            return null;
        }
        for (Iterator<MediaSessionCompat.QueueItem> iterator = queue.listIterator(index); iterator.hasNext(); ) {
            MediaSessionCompat.QueueItem item = iterator.next();
            MediaDescriptionCompat description = item.getDescription();
            if (description.getMediaId() != null && description.getMediaUri() != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Has an empty body, so log calls have no effect.
     */
    private static void log(String message) {
    }
}
