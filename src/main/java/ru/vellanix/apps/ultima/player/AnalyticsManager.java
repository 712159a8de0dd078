/*
 * Reports live-stream listening to analytics while the browser service's media session plays live
 * content. It attaches a MediaControllerCompat to the service's session token and watches
 * metadata: a live media id starts a Timer, and anything else cancels it. The Timer thread only
 * posts a message to mHandler, so each report runs on the looper of the constructing thread, where
 * it reads the controller's playback position. A destroyed session triggers a re-fetch of the
 * token, and release stops the timer and detaches the callback.
 */
package ru.vellanix.apps.ultima.player;

import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.analytics.AnalyticsHelper;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.apps.ultima.utils.Utils;

final class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";
    private static final int MESSAGE_REPORT_PLAYING_LIVE = 0;
    private static final long REPORT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(5);

    private final AnalyticsHelper mHelper = new AnalyticsHelper();

    private final MusicBrowserService mService;

    @Nullable
    private Timer mTimer;
    private final Handler mHandler;
    /**
     * Handles only the report message; returning false for any other message lets the Handler fall
     * back to its own handling.
     */
    private final Handler.Callback mHandlerCallback = message -> {
        switch (message.what) {
            case MESSAGE_REPORT_PLAYING_LIVE:
                reportPlayingStatistic();
                return true;
        }
        return false;
    };

    @Nullable
    private MediaSessionCompat.Token mSessionToken;
    @Nullable
    private MediaControllerCompat mController;

    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onSessionDestroyed() {
            tryUpdateSessionToken();
        }

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            onMediaMetadataChanged(metadata);
        }
    };

    AnalyticsManager(final MusicBrowserService service) {
        mService = service;
        // Bound to the looper of the thread running the constructor, which therefore needs one;
        // timer ticks are executed there.
        mHandler = new Handler(mHandlerCallback);
        tryUpdateSessionToken();
    }

    /**
     * Called as the service is destroyed: ends the timer and leaves the session's controller.
     */
    void release() {
        cancelTimer();
        if (mController != null) {
            mController.unregisterCallback(mMediaControllerCallback);
            mController = null;
        }
    }

    private void tryUpdateSessionToken() {
        try {
            updateSessionToken();
        } catch (final RemoteException re) {
            SafeLog.log(re);
        }
    }

    private void updateSessionToken() throws RemoteException {
        final MediaSessionCompat.Token sessionToken = mService.getSessionToken();
        // Nothing changes when the token is the same; otherwise the old controller is detached
        // before a new one is bound, so callbacks never arrive from two sessions.
        if (!Utils.equalsObjects(sessionToken, mSessionToken)) {
            if (mController != null) {
                mController.unregisterCallback(mMediaControllerCallback);
                mController = null;
            }

            mSessionToken = sessionToken;

            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mService, mSessionToken);
                mController.registerCallback(mMediaControllerCallback);
            }

            // Re-evaluates the timer for the new session right away instead of waiting for the
            // next metadata change; with no controller, null metadata is passed.
            onMediaMetadataChanged(mController != null ? mController.getMetadata() : null);
        }
    }

    private void startTimer() {
        if (mTimer == null) {
            log("New timer");
            mTimer = new Timer();
            // A delay of 0 sends the first report immediately, then one every 5 seconds at a fixed
            // rate.
            mTimer.scheduleAtFixedRate(createTimerTask(mHandler, MESSAGE_REPORT_PLAYING_LIVE), 0, REPORT_INTERVAL_MILLIS);
        }
    }

    private void cancelTimer() {
        if (mTimer != null) {
            log("Cancel timer");
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void onMediaMetadataChanged(@Nullable final MediaMetadataCompat metadata) {
        final String mediaId = metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        if (MusicContentHelper.isLive(mediaId)) {
            startTimer();
        } else {
            cancelTimer();
        }
    }

    private void reportPlayingStatistic() {
        // A tick already queued on the handler when the controller was dropped is ignored here.
        if (mController == null || mSessionToken == null) {
            return;
        }

        final String mediaId = MusicContentHelper.getMediaId(mController);
        final PlaybackStateCompat playbackState = mController.getPlaybackState();
        // The media id is read again from the controller, so a tick that arrives after a switch
        // away from live reports nothing.
        if (MusicContentHelper.isLive(mediaId) && playbackState != null) {
            log("reportLivePlaying");
            mHelper.reportLivePlaying(ControllerUtility.getPlaybackPosition(playbackState));
        }
    }

    private static TimerTask createTimerTask(final Handler target, final int message) {
        return new TimerTask() {
            @Override
            public void run() {
                target.sendEmptyMessage(message);
            }
        };
    }

    private static void log(final String message) {
    }
}
