/*
 * Loops a shuffled list of bundled "no connection" sound assets through an ExoAudioPlayer and
 * reports its progress to an optional PlaybackManager host. start() takes the CPU wake lock, the
 * noisy-audio and network receivers and audio focus. Starting from stopped attaches listeners and
 * hands the player a fresh list, while a later start goes to configurePlaybackState. That method
 * pauses without focus, or restarts the player when mPlayOnAudioFocusGain is set. Player events
 * come back through the info, error and session-id listeners, which turn ExoPlayer states into
 * PlaybackState values. stop() undoes all of this and releases the player, and seeking or starting
 * a given item throws UnsupportedOperationException.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.vellanix.apps.ultima.player.exoplayer.ExoAudioPlayer;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.Lists;

final class PlaceholderPlayable extends AbstractLocalPlayer implements PlaybackManager.Playable {

    private static final String LOCK_TAG = "PlaceholderPlayer";
    /**
     * getPlaceholderUris shuffles these assets each time playback is built from the stopped state.
     */
    private static final Uri[] PLACEHOLDER_URIS = new Uri[] {
            Uri.parse("asset:///sounds/noconnection1.mp4"),
            Uri.parse("asset:///sounds/noconnection2.mp4"),
            Uri.parse("asset:///sounds/noconnection3.mp4"),
            Uri.parse("asset:///sounds/noconnection4.mp4")
    };
    /**
     * getMediaIds appends the list index to this prefix, giving "placeholder_media_id0",
     * "placeholder_media_id1" and so on.
     */
    private static final String AUDIO_PLACEHOLDER_MEDIA_ID = "placeholder_media_id";
    private final ExoAudioPlayer mPlayer;
    /**
     * Volume requested through setVolume. The player gets this value times the ducking multiplier,
     * capped at VOLUME_NORMAL.
     */
    private float mMasterVolume = VOLUME_NORMAL;
    /**
     * True after construction and after stop(). start() uses it to choose between building a new
     * playlist and only resuming.
     */
    private boolean mPlaybackStopped;
    /**
     * Set by start(), cleared by stop(), and consumed by configurePlaybackState, which restarts
     * the player only while it is true.
     */
    private boolean mPlayOnAudioFocusGain;

    /**
     * May stay null, so every dispatch to the host checks it first.
     */
    private PlaybackManager mPlaybackManager;

    PlaceholderPlayable(@NonNull Context context, @NonNull AudioFocusHelper audioFocusHelper) {
        super(context, LOCK_TAG, audioFocusHelper);
        mPlaybackStopped = true;
        mPlayer = new ExoAudioPlayer(context);
        mPlayer.setRepeatMode(true);
    }

    @Override
    public void setHostCallback(@Nullable PlaybackManager callback) {
        mPlaybackManager = callback;
    }

    @Override
    public long getAllowedActions() {
        // Only play and pause are offered, matching seekTo and start with a URI throwing.
        return PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE;
    }

    @Override
    public void start() {
        // Set first so that configurePlaybackState, reached in the else branch or after buffering
        // ends, will start the player.
        mPlayOnAudioFocusGain = true;
        acquireCpuWakeLock();
        registerAudioNoisyReceiver();
        registerNetworkStateReceiver();
        requestAudioFocus();
        // The listeners go on before the URIs so the buffering and ready events of the first load
        // are seen.
        if (mPlaybackStopped) {
            mPlaybackStopped = false;
            mPlayer.setOnInfoListener(mOnInfoListener);
            mPlayer.setOnErrorListener(mOnErrorListener);
            mPlayer.setOnAudioSessionIdChanged(mOnAudioSessionIdChangedListener);
            final List<Uri> uris = getPlaceholderUris();
            final List<String> mediaIds = getMediaIds(uris);
            // Playback begins indirectly: BUFFERING dispatches CONNECTING, then READY with
            // playWhenReady calls configurePlaybackState, which starts the player.
            mPlayer.setAudioUris(mediaIds, uris, true);
        } else {
            configurePlaybackState();
        }
    }

    @Override
    public void start(@NonNull String mediaId, @NonNull Uri uri, boolean isVideo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return mPlayer.getBufferedPosition();
    }

    @Override
    public void pause() {
        log("pause");
        // PAUSED is reported only if something was playing, but focus, receivers and the wake lock
        // are always given up.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            dispatchPlaybackState(PlaybackState.STATE_PAUSED);
        }
        clearAudioFocus();
        unregisterAudioNoisyReceiver();
        unregisterNetworkStateReceiver();
        releaseCpuWakeLock();
    }

    @Override
    public void stop(boolean notifyListeners) {
        log("stop");
        // Marking stopped makes the next start() rebuild the playlist. Clearing the listeners
        // keeps later player callbacks from reaching this object.
        mPlaybackStopped = true;
        mPlayOnAudioFocusGain = false;
        mPlayer.setOnMetadataListener(null);
        mPlayer.setOnInfoListener(null);
        mPlayer.setOnErrorListener(null);
        mPlayer.setOnAudioSessionIdChanged(null);
        // Only a playing player needs pausing; it is released and listeners told whether it was
        // playing, paused or ended.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        mPlayer.releasePlayer(false);
        // The host is told that no audio session is active any more.
        dispatchAudioSessionId(C.AUDIO_SESSION_ID_UNSET);
        if (notifyListeners) {
            dispatchPlaybackState(PlaybackState.STATE_STOPPED);
        }
        clearAudioFocus();
        unregisterAudioNoisyReceiver();
        unregisterNetworkStateReceiver();
        releaseWifiLock();
        releaseCpuWakeLock();
    }

    @Override
    public void seekTo(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getVolume() {
        return mMasterVolume;
    }

    @Override
    public void setVolume(float volume) {
        mMasterVolume = volume;
        // Applied at once with the current focus state, so a ducked stream stays ducked at the new
        // level.
        setPlayerVolume(mMasterVolume, getAudioFocusState());
    }

    @Override
    protected final void onAudioBecomingNoisy() {
        pause();
    }

    @Override
    protected final void onNetworkDisconnect() {

    }

    @Override
    protected final void onAudioFocusChanged(int focusChange) {
        // A focus loss during playback is remembered, so playback resumes when focus returns.
        if (focusChange == AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS && mPlayer.isPlaying()) {
            mPlayOnAudioFocusGain = true;
        }
        configurePlaybackState();
    }

    /**
     * With no focus this pauses. Otherwise it sets the volume and, if the flag is set, takes back
     * the resources, starts the player and reports PLAYING only if the player then says it is
     * playing.
     */
    private void configurePlaybackState() {
        log("configurePlaybackState");
        if (getAudioFocusState() == AudioFocusHelper.AUDIO_FOCUS_NO_FOCUS) {
            pause();
        } else {
            setPlayerVolume(mMasterVolume, getAudioFocusState());
            if (mPlayOnAudioFocusGain) {
                requestAudioFocus();
                // Cleared so later focus changes do not restart playback that the user paused.
                mPlayOnAudioFocusGain = false;
                acquireCpuWakeLock();
                registerAudioNoisyReceiver();
                registerNetworkStateReceiver();
                if (!mPlayer.isPlaying()) {
                    log("configurePlaybackState start");
                    mPlayer.start();
                }
                if (mPlayer.isPlaying()) {
                    dispatchPlaybackState(PlaybackState.STATE_PLAYING);
                }
            }
        }
    }

    /**
     * With CAN_DUCK, volume v becomes VOLUME_DUCK * v. With full focus, a request above
     * VOLUME_NORMAL is clamped to VOLUME_NORMAL.
     */
    private void setPlayerVolume(float volume, int focus) {
        float volumeMultiplier = VOLUME_NORMAL;
        if (focus == AudioFocusHelper.AUDIO_FOCUS_CAN_DUCK) {
            volumeMultiplier = VOLUME_DUCK;
        }
        mPlayer.setVolume(Math.min(VOLUME_NORMAL, volumeMultiplier * volume));
    }

    private void dispatchAudioSessionId(int id) {
        if (mPlaybackManager != null) {
            mPlaybackManager.setAudioSessionId(this, id);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void dispatchPlaybackState(int state) {
        if (mPlaybackManager != null) {
            mPlaybackManager.setPlaybackState(this, state);
        }
    }

    /**
     * stop(false) runs first so the host sees only the error and never a STOPPED state.
     */
    private final ExoAudioPlayer.OnErrorListener mOnErrorListener = (player, error) -> {
        stop(false);
        if (mPlaybackManager != null) {
            int errorCode = PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR;
            // A decoder that failed to initialise counts as unsupported media. Every other failure
            // is an unknown error.
            if (error instanceof ExoPlaybackException && error.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
                errorCode = PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED;
            }
            mPlaybackManager.setPlaybackError(this, errorCode, null);
        }
    };
    /**
     * mState keeps the last ExoPlayer state seen, so repeated reports of one state are acted on
     * once.
     */
    private final ExoAudioPlayer.OnInfoListener mOnInfoListener = new ExoAudioPlayer.OnInfoListener() {

        private int mState = Player.STATE_IDLE;

        @Override
        public void onInfo(ExoAudioPlayer player, boolean playWhenReady, int state) {
            log("onInfo " + state + " playWhenReady " + playWhenReady);
            // Buffering mid-playback is reported as BUFFERING; before the first sound it is
            // reported as CONNECTING.
            if (state == Player.STATE_BUFFERING) {
                if (mState != state) {
                    mState = state;
                    if (player.isPlaying()) {
                        dispatchPlaybackState(PlaybackState.STATE_BUFFERING);
                    } else {
                        dispatchPlaybackState(PlaybackState.STATE_CONNECTING);
                    }
                }
            } else if (state == Player.STATE_ENDED) {
                if (mState != state) {
                    mState = state;
                    // The end is reported as completion rather than as STOPPED, because
                    // notifyListeners is false.
                    stop(false);
                    if (mPlaybackManager != null) {
                        mPlaybackManager.setPlaybackCompleted(PlaceholderPlayable.this);
                    }
                }
            } else if (state == Player.STATE_READY){
                // Only the move from BUFFERING to READY acts. READY after IDLE or a repeated READY
                // is just recorded. playWhenReady decides between playing and PAUSED.
                if (mState == Player.STATE_BUFFERING) {
                    mPlayOnAudioFocusGain = playWhenReady;
                    if (playWhenReady) {
                        configurePlaybackState();
                    } else {
                        dispatchPlaybackState(PlaybackState.STATE_PAUSED);
                    }
                }
                mState = state;
            } else if (state == Player.STATE_IDLE){
                if (mState != state) {
                    mState = state;
                }
            }
        }
    };
    /**
     * Passes each new session id on to the host.
     */
    private final ExoAudioPlayer.OnAudioSessionIdChangedListener mOnAudioSessionIdChangedListener = (player, id) -> dispatchAudioSessionId(id);

    @NonNull
    private static List<Uri> getPlaceholderUris() {
        // Shuffled on every call, so the playing order changes between starts.
        final List<Uri> uris = Lists.from(PLACEHOLDER_URIS);
        Collections.shuffle(uris);
        return uris;
    }

    @NonNull
    private static List<String> getMediaIds(@NonNull List<Uri> uris) {
        Assertions.throwIfNull(uris);
        // IDs follow list position, not the asset, so "placeholder_media_id0" names whichever
        // asset was shuffled first.
        final int n = uris.size();
        final List<String> mediaIds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            mediaIds.add(AUDIO_PLACEHOLDER_MEDIA_ID + i);
        }
        return mediaIds;
    }

    @SuppressWarnings("unused")
    private static void log(String message) {
    }
}
