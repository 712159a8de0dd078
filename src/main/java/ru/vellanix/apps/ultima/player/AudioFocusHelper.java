/*
 * Shares one system audio focus among several callers: focus is requested when any caller asks and
 * abandoned only once no caller remains. Callers are kept as weak keys, so a collected caller no
 * longer counts. The system listener maps focus changes onto three states and publishes each one
 * through a relay that callers subscribe to, while a request granted directly sets the state
 * without publishing.
 */
package ru.vellanix.apps.ultima.player;

import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;

import java.util.WeakHashMap;

import ru.vellanix.core.util.Assertions;

public final class AudioFocusHelper {

    public static final int AUDIO_FOCUS_NO_FOCUS = 0;
    public static final int AUDIO_FOCUS_GAIN = 1;
    public static final int AUDIO_FOCUS_CAN_DUCK = 2;

    private final AudioManager mAudioManager;
    /**
     * Set of callers that currently want focus; the Boolean values carry no meaning.
     */
    private final WeakHashMap<Object, Boolean> mCallers = new WeakHashMap<>();

    private final PublishRelay<Integer> mFocusRelay = PublishRelay.create();

    private int mAudioFocus = AUDIO_FOCUS_NO_FOCUS;

    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Permanent and transient loss both map to NO_FOCUS; an unlisted value keeps the
            // previous state but is still published.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mAudioFocus = AUDIO_FOCUS_GAIN;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mAudioFocus = AUDIO_FOCUS_NO_FOCUS;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    mAudioFocus = AUDIO_FOCUS_CAN_DUCK;
                    break;
            }

            onAudioFocusChanged(mAudioFocus);
        }
    };

    public AudioFocusHelper(@NonNull final AudioManager audioManager) {
        Assertions.throwIfNull(audioManager);

        mAudioManager = audioManager;
    }

    public int getAudioFocusState() {
        return mAudioFocus;
    }

    public void requestAudioFocus(@NonNull final Object caller) {
        mCallers.put(caller, true);
        // The request is skipped only when full focus is held, so a CAN_DUCK state leads to a
        // fresh request.
        if (mAudioFocus != AUDIO_FOCUS_GAIN) {
            if (mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_FOCUS_GAIN;
            }
        }
    }

    public void clearAudioFocus(@NonNull final Object caller) {
        mCallers.remove(caller);
        // Focus is given up only when the last caller leaves, and if abandoning is not granted the
        // state stays unchanged.
        if (mAudioFocus != AUDIO_FOCUS_NO_FOCUS && mCallers.isEmpty()) {
            if (mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_FOCUS_NO_FOCUS;
            }
        }
    }

    @NonNull
    public Observable<Integer> audioFocusChanges() {
        return mFocusRelay;
    }

    private void onAudioFocusChanged(final int mode) {
        mFocusRelay.accept(mode);
    }
}
