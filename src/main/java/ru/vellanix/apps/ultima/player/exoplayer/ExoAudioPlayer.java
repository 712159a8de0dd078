/*
 * Plays one audio URI, or a list of them, through a SimpleExoPlayer and exposes it as a
 * MediaController.MediaPlayerControl. setAudioUris releases any current player and replaces the
 * parallel id and URI lists. It then calls preparePlayer, which builds a new player, attaches
 * three internal listeners and prepares a media source from the URIs. Player callbacks update
 * mIsPrepared, apply any seek requested before the player was ready, and forward state, errors,
 * audio session ids and ID3 titles to the optional listeners. Control methods called before
 * setAudioUris, or after releasePlayer, find no player and return their defaults.
 */
package ru.vellanix.apps.ultima.player.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.MediaController;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.vellanix.apps.ultima.player.MusicContentHelper;

public final class ExoAudioPlayer implements MediaController.MediaPlayerControl {

    /**
     * Returned by getAudioSessionId when there is no player or the player reports
     * AudioManager.AUDIO_SESSION_ID_GENERATE.
     */
    public static final int AUDIO_SESSION_ID_UNSET = 0;
    /**
     * Own state codes passed to OnInfoListener; transformState maps each Player state to one of
     * them.
     */
    public static final int STATE_IDLE = 1;

    public static final int STATE_BUFFERING = 2;

    public static final int STATE_READY = 3;

    public static final int STATE_ENDED = 4;

    private static final String TAG = "ExoAudioPlayer";
    private static final String USER_AGENT = "com.example.streamer/ExoPlayer";

    /**
     * Metadata listener.
     */
    public interface OnMetadataListener {
        void onMetadata(ExoAudioPlayer mp, @NonNull MediaMetadataCompat metadata);
    }

    /**
     * Interface definition for callbacks that receive information or error status messages from player.
     */
    public interface OnInfoListener {

        /**
         * playWhenReady and state come straight from the player's state change, with state already
         * mapped to the STATE_ constants.
         */
        void onInfo(ExoAudioPlayer mp, boolean playWhenReady, int state);
    }

    /**
     * Interface definition for callbacks that receive error messages from player.
     */
    public interface OnErrorListener {

        void onError(ExoAudioPlayer mp, Exception error);
    }

    /**
     * Interface definition for callbacks that receive audio session id changes from player.
     */
    public interface OnAudioSessionIdChangedListener {

        void onAudioSessionIdChanged(ExoAudioPlayer player, int audioSessionId);
    }

    /**
     * One listener of each kind; a setter replaces the previous one, and null turns the callback
     * off.
     */
    private OnMetadataListener mOnMetadataListener;
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private OnAudioSessionIdChangedListener mOnAudioSessionIdChangedListener;

    /**
     * Null until setAudioUris builds it and again after releasePlayer, which is why each control
     * method checks it first.
     */
    private SimpleExoPlayer mMediaPlayer;
    private final Context mContext;
    private final DataSource.Factory mMediaDataSourceFactory;
    /**
     * Bound to the constructing thread's Looper and handed to each media source built here.
     */
    private final Handler mMainHandler = new Handler();
    /**
     * True from STATE_READY until STATE_IDLE; while it is false, duration and position report -1.
     */
    private boolean mIsPrepared;
    @Nullable
    private Long mTargetPosition;
    /**
     * Both lists are kept the same size, so index i in each describes the same item; the period
     * index of a concatenated source indexes into them.
     */
    private final List<Uri> mContentUris = new ArrayList<>();
    private final List<String> mContentIds = new ArrayList<>();
    /**
     * Set when a player is built, released or fails, so that preparePlayer then prepares a fresh
     * media source.
     */
    private boolean mPlayerNeedsPrepare;
    /**
     * Remembered so that a player built later gets the same repeat mode.
     */
    private boolean mRepeat;

    public ExoAudioPlayer(@NonNull Context context) {
        mContext = context;
        mMediaDataSourceFactory = SetupUtils.buildDataSourceFactory(mContext , true, USER_AGENT);
    }

    public void setOnMetadataListener(OnMetadataListener listener) {
        mOnMetadataListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnAudioSessionIdChanged(OnAudioSessionIdChangedListener listener) {
        mOnAudioSessionIdChangedListener = listener;
    }

    /**
     * Sets player volume.
     * @param volume from 0 to 1
     */
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            // With no player, the value is dropped rather than stored, unlike the repeat mode.
            mMediaPlayer.setVolume(volume);
        }
    }

    public void setRepeatMode(boolean repeat) {
        mRepeat = repeat;
        if (mMediaPlayer != null) {
            mMediaPlayer.setRepeatMode(repeat ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        }
    }

    @MainThread
    public void setAudioUri(@NonNull String mediaId, @NonNull Uri mediaUri, boolean play) {
        setAudioUris(Collections.singletonList(mediaId), Collections.singletonList(mediaUri), play);
    }

    @MainThread
    public void setAudioUris(@NonNull List<String> mediaIds, @NonNull List<Uri> mediaUris, boolean play) {
        if (mediaIds.isEmpty() || mediaUris.isEmpty()) {
            throw new IllegalArgumentException("mediaId and mediaUri must contains at least one element");
        }
        if (mediaIds.size() != mediaUris.size()) {
            throw new IllegalArgumentException("mediaId and mediaUri must contains same number of elements");
        }
        // Every call releases the player without keeping the position, so a new SimpleExoPlayer is
        // built and any pending seek is dropped.
        releasePlayer(false);
        mContentIds.clear();
        mContentUris.clear();
        mContentIds.addAll(mediaIds);
        mContentUris.addAll(mediaUris);
        preparePlayer(play);
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) {
            // Once playback has ended, start restarts it from zero of the first item.
            if (mMediaPlayer.getPlaybackState() == Player.STATE_ENDED) {
                mMediaPlayer.seekTo(0, 0);
            }
            mMediaPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public int getDuration() {
        // C.TIME_UNSET, meaning an unknown duration, becomes -1; known values are cast from long
        // milliseconds to int.
        final long duration = mMediaPlayer != null && mIsPrepared ? mMediaPlayer.getDuration() : C.TIME_UNSET;
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    @Override
    public int getCurrentPosition() {
        final long position = mMediaPlayer != null && mIsPrepared ? mMediaPlayer.getCurrentPosition() : -1L;
        return position == -1L ? -1 : (int) position;
    }

    public int getBufferedPosition() {
        // Unlike getCurrentPosition, this gives 0 rather than -1 when there is no player and does
        // not wait for mIsPrepared.
        return mMediaPlayer == null ? 0 : (int) mMediaPlayer.getBufferedPosition();
    }

    @Override
    public void seekTo(int pos) {
        // Example: seekTo(30000) while buffering stores 30000, and the READY callback seeks there;
        // a position of 0 or less while not ready is ignored, leaving any earlier target in place.
        if (mMediaPlayer != null && mMediaPlayer.getPlaybackState() == Player.STATE_READY) {
            mTargetPosition = null;
            mMediaPlayer.seekTo(pos);
        } else if (pos > 0) {
            mTargetPosition = (long) pos;
        }
    }

    @Override
    public boolean isPlaying() {
        // Counts as playing only when play is requested, the player has been ready since its last
        // idle state and playback has not ended, so buffering after readiness still counts.
        return mMediaPlayer != null
                && mMediaPlayer.getPlayWhenReady()
                && mIsPrepared
                && mMediaPlayer.getPlaybackState() != Player.STATE_ENDED;
    }

    @Override
    public int getBufferPercentage() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getBufferedPercentage();
    }

    @Override
    public boolean canPause() {
        return mMediaPlayer != null;
    }

    @Override
    public boolean canSeekBackward() {
        if (mMediaPlayer == null) {
            return false;
        }
        return mMediaPlayer.getDuration() != C.TIME_UNSET && mMediaPlayer.getCurrentPosition() > 0L;
    }

    @Override
    public boolean canSeekForward() {
        if (mMediaPlayer == null) {
            return false;
        }
        final long duration = mMediaPlayer.getDuration();
        return duration != C.TIME_UNSET && mMediaPlayer.getCurrentPosition() < duration;
    }

    @Override
    public int getAudioSessionId() {
        final int id = mMediaPlayer == null ? AUDIO_SESSION_ID_UNSET : mMediaPlayer.getAudioSessionId();
        return id == AudioManager.AUDIO_SESSION_ID_GENERATE ? AUDIO_SESSION_ID_UNSET : id;
    }

    private void preparePlayer(boolean play) {
        // A player is built only when none exists; mIsPrepared is reset because the new player has
        // not reached STATE_READY.
        if (mMediaPlayer == null) {
            mIsPrepared = false;
            MappingTrackSelector trackSelector = SetupUtils.buildTrackSelector();
            mMediaPlayer = new SimpleExoPlayer.Builder(mContext, new DefaultRenderersFactory(mContext))
                    .setTrackSelector(trackSelector).setLoadControl(SetupUtils.createLoadControl())
                    .setBandwidthMeter(SetupUtils.getBandwidthMeter(mContext)).build();
            mMediaPlayer.addListener(mPlayerEventListener);
            mMediaPlayer.addAudioListener(mAudioRenderEventListener);
            // The player makes its audio session as it is built, before any listener can hear of it.
            mAudioRenderEventListener.onAudioSessionIdChanged(mMediaPlayer.getAudioSessionId());
            mMediaPlayer.addMetadataOutput(mInternalMetadataListener);
            // Applies the stored repeat mode, since setRepeatMode calls made without a player only
            // update mRepeat.
            mMediaPlayer.setRepeatMode(mRepeat ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            mPlayerNeedsPrepare = true;
        }
        if (mPlayerNeedsPrepare) {
            MediaSource mediaSource = buildMediaSource(mContentUris);
            // Both flags true reset position and state, so a pending mTargetPosition, not the old
            // position, decides where playback resumes.
            mMediaPlayer.prepare(mediaSource, true, true);
            mPlayerNeedsPrepare = false;
        }
        // Runs on every call, so play=false leaves a prepared player paused.
        mMediaPlayer.setPlayWhenReady(play);
    }

    public void releasePlayer(boolean savePosition) {
        if (mMediaPlayer != null) {
            // With savePosition, the current position becomes the pending seek for the next
            // player; without it, any pending seek is dropped.
            mTargetPosition = savePosition ? mMediaPlayer.getCurrentPosition() : null;
            mMediaPlayer.removeListener(mPlayerEventListener);
            mMediaPlayer.removeAudioListener(mAudioRenderEventListener);
            mMediaPlayer.removeMetadataOutput(mInternalMetadataListener);
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPlayerNeedsPrepare = true;
        } else if (!savePosition) {
            mTargetPosition = null;
        }
    }

    @MainThread
    private void trySeekToTargetPosition() {
        final Long targetPosition = mTargetPosition;
        if (targetPosition != null && mMediaPlayer != null) {
            mMediaPlayer.seekTo(targetPosition);
            // Cleared after the seek so a later READY caused by that seek does not seek again.
            mTargetPosition = null;
        }
    }

    @NonNull
    private MediaSource buildMediaSource(@NonNull List<Uri> mediaUris) {
        // Several URIs are joined in list order by ConcatenatingMediaSource, so period index i is
        // item i of mContentIds and mContentUris.
        if (mediaUris.size() == 1) {
            return SetupUtils.buildMediaSource(mediaUris.get(0), mMediaDataSourceFactory, mMainHandler);
        } else {
            MediaSource[] mediaSources = new MediaSource[mediaUris.size()];
            for (int i = 0, n = mediaUris.size(); i < n; ++i) {
                final Uri mediaUri = mediaUris.get(i);
                mediaSources[i] = SetupUtils.buildMediaSource(mediaUri, mMediaDataSourceFactory, mMainHandler);
            }
            return new ConcatenatingMediaSource(mediaSources);
        }
    }

    private final Player.EventListener mPlayerEventListener = new DefaultEventListner() {


        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only IDLE and READY change mIsPrepared; BUFFERING and ENDED keep its value.
            switch (playbackState) {
                case Player.STATE_IDLE:
                    mIsPrepared = false;
                    break;
                case Player.STATE_READY:
                    mIsPrepared = true;
                    trySeekToTargetPosition();
                    break;
            }

            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(ExoAudioPlayer.this, playWhenReady, transformState(playbackState));
            }
        }

        private int transformState(int state) {
            switch (state) {
                case Player.STATE_IDLE:
                    return STATE_IDLE;
                case Player.STATE_ENDED:
                    return STATE_ENDED;
                case Player.STATE_READY:
                    return STATE_READY;
                case Player.STATE_BUFFERING:
                    return STATE_BUFFERING;
            }
            throw new AssertionError("unknown state: " + state);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The failed source must be prepared again before the player can play it.
            mPlayerNeedsPrepare = true;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(ExoAudioPlayer.this, error);
            }
        }
    };

    private final DefaultAudioRenderEventListener mAudioRenderEventListener = new DefaultAudioRenderEventListener() {

        @Override
        public void onAudioSessionIdChanged(int sessionId) {
            if (mOnAudioSessionIdChangedListener != null) {
                mOnAudioSessionIdChangedListener.onAudioSessionIdChanged(ExoAudioPlayer.this, sessionId);
            }
        }
    };

    private final MetadataOutput mInternalMetadataListener = metadata -> {
        if (mOnMetadataListener != null) {
            // With one URI the index is always 0; with several, the current period index picks the
            // matching id and URI.
            final int index = mContentUris.size() == 1 ? 0 : mMediaPlayer.getCurrentPeriodIndex();
            final String mediaId = mContentIds.get(index);
            final Uri mediaUri = mContentUris.get(index);
            for (int i = 0, n = metadata.length(); i < n; ++i) {
                final Metadata.Entry entry = metadata.get(i);
                // Only ID3 text frames whose id is the title id produce a callback, one per
                // matching frame; other entries are ignored.
                if (entry instanceof TextInformationFrame) {
                    final TextInformationFrame id3Frame = (TextInformationFrame) entry;
                    if (ExoUtils.isId3Title(id3Frame)) {
                        // The frame's text is handed to MusicContentHelper together with the
                        // current item's id and URI to build the metadata.
                        final MediaMetadataCompat metadata2 = MusicContentHelper.parseTitleMetadata(mediaId, mediaUri, id3Frame.value);
                        mOnMetadataListener.onMetadata(ExoAudioPlayer.this, metadata2);
                    }
                }
            }
        }
    };
}
