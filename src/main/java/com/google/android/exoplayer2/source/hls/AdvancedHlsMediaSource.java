/*
 * Wraps one HlsMediaSource as the only child of a CompositeMediaSource. The outer source prepares
 * that child, republishes its timelines and hands period creation and release straight to it. The
 * retry count and the live offset are fixed when the child is built in the constructor and can't
 * be changed afterwards. Load events raised by the child reach the listener added on this source,
 * because the composite forwards its children's events to its own listeners.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.CompositeMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * An HLS source (a project class, not ExoPlayer's) that retries failed loads the given number of times,
 * keeps a live stream the given time behind its live edge, and reports its loads to a listener.
 */
public final class AdvancedHlsMediaSource extends CompositeMediaSource<Void> {

    private final HlsMediaSource mHlsMediaSource;

    public AdvancedHlsMediaSource(@NonNull Uri uri, @NonNull HlsDataSourceFactory dataSourceFactory, int minLoadableRetryCount,
                                  int liveTimeShiftMs, @Nullable Handler eventHandler,
                                  @Nullable MediaSourceEventListener eventListener) {
        mHlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(minLoadableRetryCount))
                .createMediaSource(new MediaItem.Builder().setUri(uri).setLiveTargetOffsetMs(liveTimeShiftMs).build());
        // The listener is registered only when both the handler and the listener are given; if
        // either is null, the source reports no load events.
        if (eventHandler != null && eventListener != null) {
            addEventListener(eventHandler, eventListener);
        }
    }

    @Override
    public MediaItem getMediaItem() {
        return mHlsMediaSource.getMediaItem();
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        // The parent call must come first: it keeps the transfer listener and sets up the handler
        // that prepareChildSource uses to forward the child's events.
        super.prepareSourceInternal(mediaTransferListener);
        // There is only one child, so its id is the Void null.
        prepareChildSource(null, mHlsMediaSource);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return mHlsMediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        mHlsMediaSource.releasePeriod(mediaPeriod);
    }
}
