/*
 * Static helpers shared by player code: formatting times for display, classifying playback states,
 * estimating the current playback position and building the tinted seek-bar thumb.
 * AnalyticsManager reports the position that getPlaybackPosition computes for live streams.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Formatter;
import java.util.Locale;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.utils.Compat;

public final class ControllerUtility {

    /**
     * One builder and formatter are reused across calls and reset each time, which is why
     * stringForTime is marked for the UI thread.
     */
    private static final StringBuilder FORMAT_BUILDER = new StringBuilder();
    private static final Formatter FORMATTER = new Formatter(FORMAT_BUILDER, Locale.getDefault());

    private ControllerUtility() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    @UiThread
    public static String stringForTime(final int time) {
        // Negative times mean unknown and are shown as placeholder dashes.
        if (time < 0) {
            return "-- : --";
        }

        // Milliseconds to clock fields: 3723000 gives 3723 s, so 1 h, 2 min, 3 s and "1:02:03";
        // 65000 has no hours and gives "01:05".
        final int totalSeconds = time / 1000;

        final int seconds = totalSeconds % 60;
        final int minutes = (totalSeconds / 60) % 60;
        final int hours = totalSeconds / 3600;

        FORMAT_BUILDER.setLength(0);
        if (hours > 0) {
            return FORMATTER.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return FORMATTER.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public static boolean isPlayingState(@Nullable final PlaybackStateCompat playbackState) {
        final int state = playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();
        return isPlayingState(state);
    }

    public static boolean isPlayingState(final int playbackState) {
        // Transitional states such as buffering, connecting and skipping count as playing, so
        // callers treat them like active playback.
        switch (playbackState) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
        }
        return false;
    }

    public static long getPlaybackPosition(@Nullable final PlaybackStateCompat state) {
        if (state != null) {
            long position = state.getPosition();

            // While playing, the last reported position is advanced by the time since it was
            // stored, scaled by speed: position 10000 with 2000 ms elapsed at speed 1.0 gives
            // 12000. No other state is extrapolated, and a null state yields 0.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                final long now = SystemClock.elapsedRealtime();
                final long diff = now - state.getLastPositionUpdateTime();
                position += (int) diff * state.getPlaybackSpeed();
            }
            return position;
        }

        return 0;
    }

    @NonNull
    static Drawable createTintedThumbDrawable(@NonNull final Context context) {
        Drawable thumb = ContextCompat.getDrawable(context, R.drawable.timeline_thumb);
        thumb = DrawableCompat.wrap(thumb);
        DrawableCompat.setTint(thumb, Compat.getColorFromAttribute(context, R.attr.colorAccent));
        return thumb;
    }
}
