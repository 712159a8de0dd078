/*
 * Drives an ExoAudioPlayer as a Playable for PlaybackManager, tying playback to the resources that
 * AbstractLocalPlayer manages. Starting with a URI takes the locks, focus and receivers, attaches
 * the player listeners and loads the media. Playback actually begins when the info listener sees
 * buffering end with playWhenReady, which runs configurePlaybackState. mPlayOnAudioFocusGain
 * records that playback is wanted, so the player is started only while focus is held and focus
 * loss pauses it instead. Player events reach the manager as states, metadata, errors and audio
 * session ids, and stop undoes everything.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

import ru.vellanix.apps.ultima.player.exoplayer.ExoAudioPlayer;
import ru.vellanix.apps.ultima.utils.Utils;

final class ExoPlayerPlayable extends AbstractLocalPlayer implements PlaybackManager.Playable {

    private static final String LOCK_TAG = "Player";

    @Nullable
    private PlaybackManager mPlaybackManager;
    private final ExoAudioPlayer mPlayer;
    /**
     * Volume set by the caller, kept apart from the applied volume so ducking can be undone when
     * full focus returns.
     */
    private float mMasterVolume = VOLUME_NORMAL;
    private boolean mPlayOnAudioFocusGain;

    private final ExoAudioPlayer.OnErrorListener mOnErrorListener =
            (player, exception) -> {
                // Stopping first detaches all listeners and frees the player and resources before
                // the error reaches the manager; a decoder that fails to initialise is reported as
                // not supported, and everything else as unknown.
                stop(false);
                if (mPlaybackManager != null) {
                    int errorCode = PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR;
                    if (exception instanceof ExoPlaybackException) {
                        if (exception.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                            errorCode = PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED;
                        }
                    }
                    mPlaybackManager.setPlaybackError(this, errorCode, null);
                }
            };

    private final ExoAudioPlayer.OnInfoListener mOnInfoListener = new ExoAudioPlayer.OnInfoListener() {

        // Last player state seen, so each branch reacts to a transition only once instead of to
        // every repeated report.
        private int mState = Player.STATE_IDLE;

        @Override
        public void onInfo(final ExoAudioPlayer player, final boolean playWhenReady, final int state) {
            log("onInfo " + state + " playWhenReady " + playWhenReady);
            if (state == Player.STATE_BUFFERING) {
                if (mState != state) {
                    mState = state;
                    // Buffering while the player reports playing is sent as BUFFERING; otherwise
                    // it is sent as CONNECTING.
                    if (player.isPlaying()) {
                        dispatchPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                    } else {
                        dispatchPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
                    }
                }

            } else if (state == Player.STATE_ENDED) {
                if (mState != state) {
                    mState = state;
                    // At the end the player is stopped without a STOPPED state, and only
                    // completion is reported.
                    stop(false);
                    if (mPlaybackManager != null) {
                        mPlaybackManager.setPlaybackCompleted(ExoPlayerPlayable.this);
                    }
                }
            } else if (state == Player.STATE_READY) {
                // Only the end of buffering decides: with playWhenReady, the request is carried
                // into configurePlaybackState, which starts playback if focus is held; otherwise
                // PAUSED is sent. READY reached from any other state only updates mState.
                if (mState == Player.STATE_BUFFERING) {
                    mPlayOnAudioFocusGain = playWhenReady;
                    if (playWhenReady) {
                        configurePlaybackState();
                    } else {
                        dispatchPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    }
                }
                mState = state;

            } else if (state == Player.STATE_IDLE) {
                if (mState != state) {
                    mState = state;
                }
            }
        }
    };

    private final ExoAudioPlayer.OnMetadataListener mOnMetadataListener =
            (player, metadata) -> {
                if (mPlaybackManager != null) {
                    mPlaybackManager.setMediaMetadata(ExoPlayerPlayable.this, metadata);
                }
            };

    private final ExoAudioPlayer.OnAudioSessionIdChangedListener mOnAudioSessionIdChangedListener =
            (player, id) -> dispatchAudioSessionId(id);

    ExoPlayerPlayable(@NonNull final Context context, @NonNull final AudioFocusHelper focusHelper) {
        super(context, LOCK_TAG, focusHelper);
        mPlayer = new ExoAudioPlayer(context);
    }

    @Override
    public void setHostCallback(@Nullable final PlaybackManager callback) {
        mPlaybackManager = callback;
    }

    @Override
    public void start() {
        mPlayOnAudioFocusGain = true;
        acquireCpuWakeLock();
        registerAudioNoisyReceiver();
        registerNetworkStateReceiver();
        requestAudioFocus();
        configurePlaybackState();
    }

    @Override
    public void start(@NonNull final String mediaId, @NonNull final Uri uri, final boolean background) {
        mPlayOnAudioFocusGain = true;
        acquireCpuWakeLock();
        registerAudioNoisyReceiver();
        registerNetworkStateReceiver();
        requestAudioFocus();
        // The Wi-Fi lock is taken only here for a new source and released only in stop, so pause
        // keeps it.
        acquireWifiLock();

        mPlayer.setOnInfoListener(mOnInfoListener);
        mPlayer.setOnMetadataListener(mOnMetadataListener);
        mPlayer.setOnErrorListener(mOnErrorListener);
        mPlayer.setOnAudioSessionIdChanged(mOnAudioSessionIdChangedListener);

        mPlayer.setAudioUri(mediaId, uri, background);
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return mPlayer.getBufferedPosition();
    }

    @PlaybackStateCompat.Actions
    @Override
    public long getAllowedActions() {
        return getPlayerActionFlags(mPlayer);
    }

    @Override
    public void pause() {
        log("pause");
        // PAUSED is sent only when the player was actually playing; focus, receivers and the CPU
        // lock are released either way, while the Wi-Fi lock stays until stop.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            dispatchPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }
        clearAudioFocus();
        unregisterAudioNoisyReceiver();
        unregisterNetworkStateReceiver();
        releaseCpuWakeLock();
    }

    @Override
    public void stop(final boolean notifyListeners) {
        log("stop");
        mPlayOnAudioFocusGain = false;

        // The listeners are detached first, so from here on no player event is forwarded to the
        // manager through this object.
        mPlayer.setOnMetadataListener(null);
        mPlayer.setOnInfoListener(null);
        mPlayer.setOnErrorListener(null);
        mPlayer.setOnAudioSessionIdChanged(null);

        // Only a playing player needs pausing; it is released and the stopped state sent whether it
        // was playing, paused or ended.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        mPlayer.releasePlayer(false);
        // Tells the manager that the audio session is gone.
        dispatchAudioSessionId(C.AUDIO_SESSION_ID_UNSET);

        if (notifyListeners) {
            dispatchPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }
        clearAudioFocus();
        unregisterAudioNoisyReceiver();
        unregisterNetworkStateReceiver();
        releaseWifiLock();
        releaseCpuWakeLock();
    }

    @Override
    public void seekTo(final int position) {
        final int currentPosition = mPlayer.getCurrentPosition();
        final int duration = mPlayer.getDuration();
        // Without a known positive duration the seek is ignored; otherwise the target is clamped
        // to 0..duration, so 200000 with a duration of 180000 seeks to 180000, and a target equal
        // to the current position issues no seek.
        if (duration > 0) {
            int newPosition = position;
            if (newPosition < 0) {
                newPosition = 0;
            }
            if (newPosition > duration) {
                newPosition = duration;
            }
            if (newPosition != currentPosition) {
                mPlayer.seekTo(newPosition);
            }
        }
    }

    @Override
    public float getVolume() {
        return mMasterVolume;
    }

    @Override
    public void setVolume(final float volume) {
        mMasterVolume = volume;
        setPlayerVolume(mMasterVolume, getAudioFocusState());
    }

    @Override
    protected final void onAudioBecomingNoisy() {
        // Pause on headphones unplug
        pause();
    }

    @Override
    protected final void onNetworkDisconnect() {
    }

    @Override
    protected final void onAudioFocusChanged(final int mode) {
        // Focus lost while playing, so resume once it is regained
        if (mode == AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS && mPlayer.isPlaying()) {
            mPlayOnAudioFocusGain = true;
        }
        // After a focus loss this pauses, and because the state is already NO_FOCUS,
        // clearAudioFocus keeps the focus subscription open, so the later gain arrives here and
        // resumes playback.
        configurePlaybackState();
    }

    private void configurePlaybackState() {
        log("configurePlaybackState");
        if (getAudioFocusState() == AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS) {
            pause();
        } else { // we have audio focus, so resume if requested
            setPlayerVolume(mMasterVolume, getAudioFocusState());
            if (mPlayOnAudioFocusGain) {
                // Focus is requested again because a resume after pause finds this caller removed
                // from the helper's callers by clearAudioFocus.
                requestAudioFocus();
                mPlayOnAudioFocusGain = false;
                acquireCpuWakeLock();
                registerAudioNoisyReceiver();
                registerNetworkStateReceiver();
                if (!mPlayer.isPlaying()) {
                    log("configurePlaybackState start");
                    mPlayer.start();
                }

                // PLAYING is sent only if the player reports playing after the start call.
                if (mPlayer.isPlaying()) {
                    dispatchPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }
            }
        }
    }

    private void setPlayerVolume(final float volume, final int mode) {
        float newVolume = volume;
        // Ducking scales the master volume to 30% (1.0 becomes 0.3), and the result is capped at
        // 1.0, so a master of 1.5 plays at 1.0.
        if (mode == AudioFocusHelper.AUDIO_FOCUS_CAN_DUCK) {
            newVolume *= VOLUME_DUCK;
        }
        if (newVolume > VOLUME_NORMAL) {
            newVolume = VOLUME_NORMAL;
        }
        mPlayer.setVolume(newVolume);
    }

    private static void log(final String msg) {
    }

    private void dispatchAudioSessionId(final int id) {
        if (mPlaybackManager != null) {
            mPlaybackManager.setAudioSessionId(ExoPlayerPlayable.this, id);
        }
    }

    private void dispatchPlaybackState(final int stateCompat) {
        if (mPlaybackManager != null) {
            mPlaybackManager.setPlaybackState(ExoPlayerPlayable.this, stateCompat);
        }
    }

    @PlaybackStateCompat.Actions
    private static long getPlayerActionFlags(@NonNull final ExoAudioPlayer player) {
        // Play and pause are always offered; SEEK_TO is added when either direction can seek, so a
        // player that can only seek backward gets REWIND and SEEK_TO.
        long flags = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE;
        if (player.canSeekForward()) {
            flags |= PlaybackStateCompat.ACTION_FAST_FORWARD;
        }
        if (player.canSeekBackward()) {
            flags |= PlaybackStateCompat.ACTION_REWIND;
        }

        if (Utils.hasFlag(flags, PlaybackStateCompat.ACTION_FAST_FORWARD) ||
                Utils.hasFlag(flags, PlaybackStateCompat.ACTION_REWIND))
        {
            flags |= PlaybackStateCompat.ACTION_SEEK_TO;
        }

        return flags;
    }
}
