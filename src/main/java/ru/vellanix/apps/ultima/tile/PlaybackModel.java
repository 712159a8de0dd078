/*
 * Tracks whether the app's music service is playing and lets a caller toggle it, talking to that
 * service through a media browser connection. start connects only when the service is already
 * running; otherwise it reports NOT_PLAYING at once. On connection the callback builds a
 * controller from the session token, pushes its current state to listeners, and subscribes for
 * updates on this model's handler. It then runs any toggle requested before a controller was
 * ready. States are reduced to PLAYING or NOT_PLAYING and delivered to listeners in the order they
 * were added, and stop drops the controller and disconnects so that start can be called again.
 */
package ru.vellanix.apps.ultima.tile;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.vellanix.apps.ultima.player.ControllerUtility;
import ru.vellanix.apps.ultima.player.MusicBrowserService;
import ru.vellanix.apps.ultima.player.MusicContentHelper;
import ru.vellanix.apps.ultima.utils.Utils;

final class PlaybackModel {

    /**
     * The same class is used both for the running-service check and for the browser's target
     * component, so both refer to one service.
     */
    private static final Class<?> MUSIC_BROWSER_SERVICE_CLASS = MusicBrowserService.class;

    enum PlaybackState {
        PLAYING,
        NOT_PLAYING
    }

    interface PlaybackListener {
        void onPlaybackStateChanged(@NonNull PlaybackState state);
    }

    private final Context mContext;
    /**
     * Bound to the looper of the thread that constructs the model; controller state callbacks are
     * delivered on that thread.
     */
    private final Handler mHandler =  new Handler(Looper.myLooper());
    /**
     * Holds each listener at most once, because addListener removes before it adds.
     */
    private final List<PlaybackListener> mListeners = new ArrayList<PlaybackListener>();
    private final MediaBrowserCompat mMediaBrowser;

    /**
     * Null until the first successful onConnected and again after stop.
     */
    private MediaControllerCompat mMediaController;
    /**
     * Set when a toggle is requested with no usable controller, and consumed once by
     * doPendingActions after the next connection.
     */
    private boolean mPendingToggle = false;

    public PlaybackModel(@NonNull Context context) {
        // The application context is kept, so the model does not hold on to the service or
        // activity passed in.
        mContext = context.getApplicationContext();
        mMediaBrowser = createMediaBrowser(mContext, mConnectionCallback);
    }

    public void start() {
        if (Utils.isServiceRunning(mContext, MUSIC_BROWSER_SERVICE_CLASS)) {
            mMediaBrowser.connect();
        } else {
            // No connection is attempted here, so listeners are told NOT_PLAYING directly and
            // synchronously.
            publishPlaybackState(PlaybackState.NOT_PLAYING);
        }
    }

    public void stop() {
        // Unregistered first so the old controller stops publishing states once stop returns.
        unregisterCallback(mMediaController, mMediaControllerCallback);
        mMediaController = null;
        // Always try to disconnect
        mMediaBrowser.disconnect();
    }

    /**
     * When no controller is ready the toggle is remembered and performed in onConnected, so a
     * click before connection is not lost. A connection still under way is started anew, since
     * connect throws unless the browser is disconnected.
     */
    public void togglePlaybackState() {
        final MediaControllerCompat mediaController = mMediaController;
        if (mMediaBrowser.isConnected() && mediaController != null) {
            togglePlayback(mediaController);
        } else {
            mPendingToggle = true;
            mMediaBrowser.disconnect();
            mMediaBrowser.connect();
        }
    }

    public void addListener(@NonNull PlaybackListener listener) {
        mListeners.remove(listener); // shift addition to end of list
        mListeners.add(listener);
    }

    public void removeListener(@NonNull PlaybackListener listener) {
        mListeners.remove(listener);
    }

    private void publishPlaybackState(@NonNull PlaybackState state) {
        for (PlaybackListener listener : mListeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    private void togglePlayback(@NonNull MediaControllerCompat mediaController) {
        final PlaybackStateCompat playbackState = mediaController.getPlaybackState();
        // Without a media id nothing has been chosen yet, so instead of resuming it starts the
        // live stream by its fixed id. For example, a paused session with an id gets play(), a
        // playing one gets pause(), and a session with no id gets playFromMediaId.
        if (MusicContentHelper.getMediaId(mediaController) != null) {
            if (ControllerUtility.isPlayingState(playbackState)) {
                mediaController.getTransportControls().pause();
            } else {
                mediaController.getTransportControls().play();
            }
        } else {
            mediaController.getTransportControls().playFromMediaId("ID_LIVE_STREAM", null);
        }
    }

    private void doPendingActions(@NonNull MediaControllerCompat mediaController) {
        // Clear pending actions
        final boolean pendingToggle = mPendingToggle;
        mPendingToggle = false;
        // Do pending actions
        if (pendingToggle) {
            togglePlayback(mediaController);
        }
    }

    @NonNull
    private static MediaControllerCompat createMediaController(@NonNull Context context,
                                                               @NonNull MediaBrowserCompat mediaBrowser)
            throws RemoteException {
        // The session token can only be read while the browser is connected, which is why this is
        // called from onConnected.
        final MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
        return new MediaControllerCompat(context, token);
    }

    @NonNull
    private static MediaBrowserCompat createMediaBrowser(@NonNull Context context,
                  @NonNull MediaBrowserCompat.ConnectionCallback callback) {
        final ComponentName mediaBrowseServiceName = new ComponentName(context, MUSIC_BROWSER_SERVICE_CLASS);
        return new MediaBrowserCompat(context, mediaBrowseServiceName, callback, null);
    }

    private static void unregisterCallback(@Nullable MediaControllerCompat mediaController,
                                           @NonNull MediaControllerCompat.Callback callback) {
        if (mediaController != null) {
            mediaController.unregisterCallback(callback);
        }
    }

    private static void postControllerState(@NonNull MediaControllerCompat mediaController,
                                            @NonNull MediaControllerCompat.Callback callback) {
        // Feeds the controller's current state through the same callback, so listeners get a value
        // right away instead of waiting for the next change.
        callback.onPlaybackStateChanged(mediaController.getPlaybackState());
    }

    final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Every reported state collapses to one of two values; anything that ControllerUtility
            // does not count as playing becomes NOT_PLAYING.
            final PlaybackState playbackState = ControllerUtility.isPlayingState(state) ?
                    PlaybackState.PLAYING : PlaybackState.NOT_PLAYING;
            publishPlaybackState(playbackState);
        }
    };

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    // If creating the controller throws, the previous controller stays stored but
                    // unsubscribed, and mPendingToggle stays set for a later connection.
                    try {
                        // A reconnect, such as one from togglePlaybackState, would otherwise leave
                        // the earlier controller's callback still publishing.
                        unregisterCallback(mMediaController, mMediaControllerCallback);
                        final MediaControllerCompat mediaController = createMediaController(mContext, mMediaBrowser);
                        postControllerState(mediaController, mMediaControllerCallback);
                        mediaController.registerCallback(mMediaControllerCallback, mHandler);
                        // Set & use the new controller
                        mMediaController = mediaController;
                        // The pending toggle runs only after the new controller is stored and
                        // subscribed, so the state change it causes reaches listeners.
                        doPendingActions(mediaController);
                    } catch (RemoteException e) { /* Ignore */ }
                }
            };
}
