/*
 * Implements every callback of ExoPlayer's AudioRendererEventListener and AudioListener as an
 * empty method, so a subclass overrides only the events it needs; ExoAudioPlayer overrides only
 * the audio session id change.
 */
package ru.vellanix.apps.ultima.player.exoplayer;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;

class DefaultAudioRenderEventListener implements AudioRendererEventListener, AudioListener {

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
    }

    @Override
    public void onAudioSessionIdChanged(int sessionId) {
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
    }

    @Override
    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }
}
