/*
 * Static helpers that build the ExoPlayer parts the player needs: an adaptive track selector, data
 * source factories, a load control with custom buffer sizes, and a media source chosen by the
 * URI's content type. When metering is asked for, one lazily created bandwidth meter is passed to
 * both the general data source factory and its HTTP factory. That lets downloads feed the same
 * estimate the adaptive track selection relies on.
 */
package ru.vellanix.apps.ultima.player.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.AdvancedHlsMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.atomic.AtomicReference;

import ru.vellanix.core.util.throwables.Impossibru;

final class SetupUtils {

    /**
     * With these values the player keeps between 15 and 45 seconds buffered. It starts playing
     * once 1 second is buffered, but needs 7 seconds before resuming after a rebuffer.
     */
    private static final int DEFAULT_MIN_BUFFER_MS = 15_000;
    private static final int DEFAULT_MAX_BUFFER_MS = 45_000;
    private static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 1_000;
    private static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 7_000;

    /**
     * Adaptive selection only moves to a higher-bitrate track when at least 8 seconds of media are
     * already buffered.
     */
    private static final int MIN_DURATION_FOR_QUALITY_INCREASE_MS = 8_000;
    // Holds a SINGLE lazily created DefaultBandwidthMeter shared by all media sources.
    private static final AtomicReference<DefaultBandwidthMeter> BANDWIDTH_METER_REF = new AtomicReference<>();

    // 128 kbps
    private static final int MAX_INITIAL_BITRATE = 128_000;


    private static final int LIVE_TIME_SHIFT_MS = 30_000;

    /**
     * Always throws, so the class can never be instantiated.
     */
    private SetupUtils() {
        throw new Impossibru();
    }

    @NonNull
    static MappingTrackSelector buildTrackSelector() {
        // The last argument is the bandwidth fraction, so only 75% of the measured bandwidth
        // counts when picking a track. For example, a 1 Mbps estimate allows tracks up to 750
        // kbps.
        ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(
                MIN_DURATION_FOR_QUALITY_INCREASE_MS, AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS, 0.75f);
        return new DefaultTrackSelector(trackSelectionFactory);
    }

    @NonNull
    static DataSource.Factory buildDataSourceFactory(@NonNull Context context, boolean useMeter, @NonNull String userAgent) {
        // When useMeter is false, a null meter goes to both factories, so transfers through them
        // update no estimate.
        return buildDataSourceFactory(context, useMeter ? getBandwidthMeter(context) : null, userAgent);
    }

    @NonNull
    private static DataSource.Factory buildDataSourceFactory(@NonNull Context context, @Nullable DefaultBandwidthMeter bandwidthMeter,
            @NonNull String userAgent) {
        // The application context is used so these long-lived factories don't hold on to a
        // short-lived context. The same meter goes to both this factory and the HTTP factory
        // inside it.
        return new DefaultDataSourceFactory(context.getApplicationContext(), bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter, userAgent));
    }

    @NonNull
    static HttpDataSource.Factory buildHttpDataSourceFactory(@Nullable DefaultBandwidthMeter bandwidthMeter, @NonNull String userAgent) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    @NonNull
    static LoadControl createLoadControl() {
        // We override default LoadControl params
        return new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(DEFAULT_MIN_BUFFER_MS, DEFAULT_MAX_BUFFER_MS,
                DEFAULT_BUFFER_FOR_PLAYBACK_MS, DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build();
    }

    @NonNull
    static MediaSource buildMediaSource(@NonNull Uri uri, @NonNull DataSource.Factory dataSourceFactory, @NonNull Handler mainHandler) {
        MediaSource mediaSource;
        // The type is inferred from the URI, mainly its file extension: for example, a path ending
        // in .m3u8 gives TYPE_HLS.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_HLS:
                // The HLS source gets the caller's factory wrapped in DefaultHlsDataSourceFactory,
                // so playlists and segments are loaded through the same data sources.
                mediaSource =  new AdvancedHlsMediaSource(uri, new DefaultHlsDataSourceFactory(dataSourceFactory), 3, LIVE_TIME_SHIFT_MS, mainHandler, null);
                break;
            case C.TYPE_OTHER:
                //noinspection Deprecation
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
                break;
            default:
                // Any other type, such as DASH or SmoothStreaming, is rejected here instead of
                // being played.
                throw new IllegalStateException("Unsupported type: " + type);
        }
        return mediaSource;
    }

    /**
     * The meter shared by the data sources and the player; its estimate starts from 128 kbps.
     */
    @NonNull
    static DefaultBandwidthMeter getBandwidthMeter(@NonNull Context context) {
        // Double-checked locking: the fast path reads without a lock, and the second read inside
        // the lock makes sure two racing threads still build only one meter.
        DefaultBandwidthMeter bandwidthMeter = BANDWIDTH_METER_REF.get();
        if (bandwidthMeter == null) {
            synchronized (BANDWIDTH_METER_REF) {
                bandwidthMeter = BANDWIDTH_METER_REF.get();
                if (bandwidthMeter == null) {
                    // The application context is used because this meter is kept in a static field
                    // for the life of the process.
                    bandwidthMeter = new DefaultBandwidthMeter.Builder(context.getApplicationContext())
                            .setInitialBitrateEstimate(MAX_INITIAL_BITRATE).build();
                    BANDWIDTH_METER_REF.set(bandwidthMeter);
                }
            }
        }

        return bandwidthMeter;
    }

}
