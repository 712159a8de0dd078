/*
 * Runs the media browser service: onCreate builds a MediaSessionCompat, routes its transport
 * callbacks to PlaybackManager, and mirrors PlaybackManager callbacks back into the session and
 * the foreground notification. Metadata reaches the session through ServiceHandler, which gets the
 * session by message in onCreate, loses it by an empty message in onDestroy, and applies only the
 * latest of closely spaced updates. Browsing clients that PackageValidator accepts get a root
 * whose only child is the live stream item. Play and prepare requests become a queue, either the
 * single live item or a list built from Audio parcelables in the request extras, handed to
 * PlaybackManager.loadQueue.
 */
package ru.vellanix.apps.ultima.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.collection.ArrayMap;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.Audio;
import ru.vellanix.apps.ultima.router.FragmentType;
import ru.vellanix.apps.ultima.router.ScreenSwitcher;
import ru.vellanix.apps.ultima.screen.PlayerActivity;
import ru.vellanix.apps.ultima.utils.SafeLog;

public final class MusicBrowserService extends MediaBrowserServiceCompat {

    /**
     * Published in the session extras whenever PlaybackManager reports a new audio session id.
     */
    public static final String EXTRA_AUDIO_SESSION_ID = "com.imgradio.pilotfm.AUDIO_SESSION_ID";

    /**
     * Keys read from the extras of play and prepare requests: optional metadata for the requested
     * item and the list of Audio objects that forms the queue.
     */
    public static final String EXTRA_MEDIA_METADATA = "com.imgradio.pilotfm.MEDIA_METADATA";
    public static final String EXTRA_MEDIA_QUEUE_AUDIOS = "com.imgradio.pilotfm.MEDIA_QUEUE_AUDIOS";
    public static final String EXTRA_MEDIA_QUEUE_TITLE = "com.imgradio.pilotfm.MEDIA_QUEUE_TITLE";

    private static final String MEDIA_SESSION_TAG = "com.imgradio.pilotfm";

    /**
     * Delay before a metadata update reaches the session; a newer update inside this window
     * replaces the pending one.
     */
    private static final long SET_MEDIA_METADATA_TIME_MILLIS = 100;
    private static final int REQUEST_CODE_SESSION_ACTIVITY = 77;

    private static final int MESSAGE_SET_MEDIA_SESSION = 1;
    private static final int MESSAGE_SET_MEDIA_METADATA = 2;

    /**
     * Session extras that ask car media hosts to always keep room for skip and queue buttons, even
     * when the current state does not offer those actions.
     */
    private static final String CAR_SLOT_RESERVATION_SKIP_TO_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String CAR_SLOT_RESERVATION_SKIP_TO_PREV = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";
    private static final String CAR_SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";

    private static final String LOG_TAG = "MusicService";

    private final Handler mServiceHandler = new ServiceHandler();

    private MediaSessionCompat mMediaSession;
    /**
     * One bundle is reused for every setExtras call, so adding the audio session id later
     * republishes the slot flags along with it.
     */
    private final Bundle mSessionExtras = new Bundle();

    private PlayerCommandRouter mCommandRouter;

    private MusicNotificationManager mNotificationManager;
    private PackageValidator mPackageValidator;
    private AnalyticsManager mAnalyticsManager;
    private PlaybackManager mPlaybackManager;
    private PlayerSleepTimer mPlayerSleepTimer;

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreate() {
        super.onCreate();
        log("create service");

        // The factory supplies the command router, playback manager and sleep timer used for the
        // service's lifetime.
        MusicServiceComponentsFactory componentsFactory = new MusicServiceComponentsFactory(this);

        mCommandRouter = componentsFactory.createPlayerCommandRouter();

        final ComponentName mediaButtonEventReceiver = new ComponentName(this, MediaButtonReceiver.class);
        Context context = new ContextThemeWrapper(this, R.style.MainActivityTheme);
        // The session token must be set before clients can connect, so the session is created
        // first and the token published right after.
        mMediaSession = new MediaSessionCompat(context, MEDIA_SESSION_TAG, mediaButtonEventReceiver, null);
        setSessionToken(mMediaSession.getSessionToken());
        Intent mediaButtonReceiverIntent = new Intent();
        mediaButtonReceiverIntent.setComponent(mediaButtonEventReceiver);
        // Media button presses arrive as broadcasts to MediaButtonReceiver, which forwards them to
        // the service where onStartCommand hands them to the session.
        mMediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0, mediaButtonReceiverIntent, 0));
        mMediaSession.setCallback(mSessionCallback);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        PendingIntent sessionIntent = createSessionPendingIntent();
        mMediaSession.setSessionActivity(sessionIntent);

        // Keys are cleared first so the extras hold only the flags below until an audio session id
        // is added.
        mSessionExtras.clear();
        mSessionExtras.putBoolean(CAR_SLOT_RESERVATION_SKIP_TO_NEXT, true);
        mSessionExtras.putBoolean(CAR_SLOT_RESERVATION_SKIP_TO_PREV, true);
        mSessionExtras.putBoolean(CAR_SLOT_RESERVATION_QUEUE, true);
        mSessionExtras.putBoolean("android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME", true);
        mSessionExtras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS", true);
        mSessionExtras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT", true);
        mMediaSession.setExtras(mSessionExtras);
        // Hands the session to ServiceHandler, which keeps its own reference for applying delayed
        // metadata.
        mServiceHandler.obtainMessage(MESSAGE_SET_MEDIA_SESSION, mMediaSession).sendToTarget();

        mPlaybackManager = componentsFactory.getPlaybackManager();
        mPlaybackManager.setCallback(mPlayerCallback);

        // If the notification manager cannot be built, the field stays null and every later
        // notification call is skipped by the null checks.
        try {
            mNotificationManager = new MusicNotificationManager(this, sessionIntent);
        } catch (RemoteException e) {
            SafeLog.log(e);
        }
        mPackageValidator = new PackageValidator(this);
        mAnalyticsManager = new AnalyticsManager(this);
        mPlayerSleepTimer = componentsFactory.getSleepTimer();
    }

    @Override
    public void onDestroy() {
        log("destroy service");

        // Teardown order: timer, then pending handler work, notification, playback, and finally
        // the session.
        mPlayerSleepTimer.release();

        // Pending metadata messages are dropped; the empty message that follows carries a null
        // object, so ServiceHandler forgets the session and applies nothing to it after release.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.sendEmptyMessage(MESSAGE_SET_MEDIA_SESSION);

        if (mNotificationManager != null) {
            mNotificationManager.stopForeground(true);
            mNotificationManager = null;
        }

        // The callback is detached before release so the released player cannot push state into a
        // session that is being released.
        mPlaybackManager.setCallback(null);
        mPlaybackManager.release();

        mMediaSession.setActive(false);
        mMediaSession.release();
        mPlaybackManager = null;
        mPackageValidator = null;
        mAnalyticsManager.release();
        mAnalyticsManager = null;
        mCommandRouter = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            // Delivers media button intents from MediaButtonReceiver to the session callback; a
            // null intent comes from a system restart and is ignored.
            MediaButtonReceiver.handleIntent(mMediaSession, startIntent);
        }
        // The service is not recreated after being killed; playback restarts only on a new client
        // request.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Returning null refuses the connection, so only callers accepted by the validator can
        // browse.
        if (mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            return new BrowserRoot(MusicContentHelper.MEDIA_ID_ROOT, null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The root lists just the live stream item; the played-songs node and any unknown id get
        // an empty list, so clients never wait on an unsent result.
        switch (parentId) {
            case MusicContentHelper.MEDIA_ID_ROOT:
                final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>(2);
                MediaBrowserCompat.MediaItem liveItem = MusicContentHelper.createLiveMediaItemForBrowser(this);
                mediaItems.add(liveItem);
                result.sendResult(mediaItems);
                break;
            case MusicContentHelper.MEDIA_ID_PLAYED_SONGS_LAST_HOUR:
                // Not served yet: this node answers with an empty list
                result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
                break;
            default:
                result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
                break;
        }
    }

    @NonNull
    private PendingIntent createSessionPendingIntent() {
        Context context = getApplicationContext();
        Intent intent = ScreenSwitcher.createFragmentIntent(context, PlayerActivity.class, FragmentType.PLAYER, 1);
        // FLAG_UPDATE_CURRENT makes a repeated call reuse the same PendingIntent for this request
        // code, refreshing its extras.
        return PendingIntent.getActivity(context, REQUEST_CODE_SESSION_ACTIVITY, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private final PlaybackManager.Callback mPlayerCallback = new PlaybackManager.Callback() {

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            // The session becomes active on the first reported state, so controllers see it only
            // once playback has begun.
            if (!mMediaSession.isActive()) {
                mMediaSession.setActive(true);
            }
            int playerState = state.getState();

            // Starting the service while playing or paused keeps it alive after browser clients
            // unbind; any failure, such as a refused background start, is logged and playback
            // continues.
            if ((playerState == PlaybackStateCompat.STATE_PLAYING) || (playerState == PlaybackStateCompat.STATE_PAUSED)) {
                try {
                    startService(new Intent(getApplicationContext(), MusicBrowserService.class));
                } catch (Throwable e) {
                    SafeLog.log(e);
                }
            }

            if (mNotificationManager != null) {
                // Playing states put the service in the foreground; STATE_NONE leaves it and
                // removes the notification; other states on Lollipop and newer leave the
                // foreground but keep the notification, while older versions keep the current
                // foreground status.
                if (ControllerUtility.isPlayingState(playerState)) {
                    mNotificationManager.startForeground();
                } else if (playerState == PlaybackStateCompat.STATE_NONE) {
                    mNotificationManager.stopForeground(true);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mNotificationManager.stopForeground(false);
                }
            }

            mMediaSession.setPlaybackState(state);
        }

        @Override
        public void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
            // Debounce: each update cancels the pending one, so with three updates 30 ms apart
            // only the third is applied, 100 ms after it arrives.
            mServiceHandler.removeMessages(MESSAGE_SET_MEDIA_METADATA);
            Message message = mServiceHandler.obtainMessage(MESSAGE_SET_MEDIA_METADATA, metadata);
            mServiceHandler.sendMessageDelayed(message, SET_MEDIA_METADATA_TIME_MILLIS);
        }

        @Override
        public void onAudioSessionId(final int audioSessionId) {
            mSessionExtras.putInt(EXTRA_AUDIO_SESSION_ID, audioSessionId);
            mMediaSession.setExtras(mSessionExtras);
        }

        @Override
        public void onQueueChanged(@Nullable CharSequence queueTitle, @NonNull List<MediaSessionCompat.QueueItem> queue) {
            MediaControllerCompat controller = mMediaSession.getController();
            // The title is set only when it differs from the controller's current one, or when
            // there is no controller; the queue itself is always replaced.
            if ((controller == null) || !TextUtils.equals(controller.getQueueTitle(), queueTitle)) {
                mMediaSession.setQueueTitle(queueTitle);
            }
            mMediaSession.setQueue(queue);
        }
    };

    private final MediaSessionCompat.Callback mSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPrepare() {
            // Prepare callbacks pass playWhenReady false and play callbacks pass true; otherwise
            // each pair takes the same path.
            performStart(false);
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            performStart(mediaId, extras, false);
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            performSearch(query, extras, false);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
        }

        @Override
        public void onPlay() {
            performStart(true);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            performStart(mediaId, extras, true);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            performSearch(query, extras, true);
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
        }

        @Override
        public void onPause() {
            mPlaybackManager.pause();
        }

        @Override
        public void onSkipToQueueItem(long queueItemId) {
            mPlaybackManager.skipToQueueItem(queueItemId);
        }

        @Override
        public void onSkipToNext() {
            mPlaybackManager.skipToNextQueueItem();
        }

        @Override
        public void onSkipToPrevious() {
            mPlaybackManager.skipToPreviousQueueItem();
        }

        @Override
        public void onFastForward() {
            mPlaybackManager.fastForward();
        }

        @Override
        public void onRewind() {
            mPlaybackManager.rewind();
        }

        @Override
        public void onStop() {
            mPlaybackManager.stop();

            // Removing pending messages keeps a delayed metadata update from overwriting the
            // cleared metadata set just below.
            mServiceHandler.removeCallbacksAndMessages(null);

            mMediaSession.setMetadata(null);
            if (mMediaSession.isActive()) {
                mMediaSession.setActive(false);
            }
            // Ends the started state begun in onPlaybackStateChanged, so the service can be
            // destroyed once no client is bound.
            stopSelf();
        }

        @Override
        public void onSeekTo(long pos) {
            mPlaybackManager.seekTo((int) pos);
        }

        @Override
        public void onSetRating(RatingCompat rating) {
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            // Custom commands go to the router unchanged, together with the receiver used to
            // reply.
            mCommandRouter.onCommand(command, extras, cb);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            // Any mode other than REPEAT_MODE_NONE, including one and all, turns repeat on in the
            // playback manager, which tracks only on or off.
            mMediaSession.setRepeatMode(repeatMode);
            mPlaybackManager.setRepeatEnabled(repeatMode != PlaybackStateCompat.REPEAT_MODE_NONE);
        }

        // Falls back to the live stream when there is nothing to resume
        private void performStart(boolean playWhenReady) {
            // With playWhenReady false the live stream is always prepared; with true
            // PlaybackManager.start is tried first and the live stream is loaded only when it
            // returns false.
            if (!playWhenReady || !mPlaybackManager.start()) {
                performStart(MusicContentHelper.MEDIA_ID_LIVE, null, playWhenReady);
            }
        }

        private void performStart(String mediaId, Bundle extras, boolean playWhenReady) {
            // Metadata from the extras, when present, overrides the default for the live item and
            // seeds the entry for a requested id missing from the list.
            MediaMetadataCompat metadata = getMediaMetadata(extras);
            if (MusicContentHelper.isLive(mediaId)) {
                if (metadata == null) {
                    metadata = MusicContentHelper.MEDIA_METADATA_LIVE;
                }
                // The live queue has one item with id Long.MIN_VALUE, keyed in the map by
                // MEDIA_ID_LIVE and started at index 0.
                List<MediaSessionCompat.QueueItem> queue = Collections.singletonList(
                        new MediaSessionCompat.QueueItem(metadata.getDescription(), Long.MIN_VALUE));
                Map<String, MediaMetadataCompat> metadataMap = Collections.singletonMap(MusicContentHelper.MEDIA_ID_LIVE, metadata);
                mPlaybackManager.loadQueue(queue, metadataMap, 0, playWhenReady);
            } else {
                List<Audio> audios = getQueueAudios(extras);
                ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
                Map<String, MediaMetadataCompat> metadataMap = new ArrayMap<>();

                if ((audios != null) && (audios.size() > 0)) {
                    queue.ensureCapacity(audios.size());
                    // Queue item ids come from the Audio ids while map keys are description media
                    // ids; a repeated media id keeps the later metadata in the map but adds both
                    // queue items.
                    for (Audio audio : audios) {
                        MediaMetadataCompat audioMetadata = audio.getMediaMetadata();
                        queue.add(new MediaSessionCompat.QueueItem(audioMetadata.getDescription(), audio.getId()));
                        metadataMap.put(audioMetadata.getDescription().getMediaId(), audioMetadata);
                    }
                }

                if (!metadataMap.containsKey(mediaId) && (metadata != null)) {
                    metadataMap.put(mediaId, metadata);
                }

                // Example: audios A and B with mediaId B start at index 1; an unknown id X that
                // carries metadata gives queue X, A, B starting at 0.
                int initialQueueIndex = MusicContentHelper.findQueueItemIndex(queue, mediaId);
                if ((initialQueueIndex < 0) && (metadata != null)) {
                    queue.add(0, new MediaSessionCompat.QueueItem(metadata.getDescription(), Long.MIN_VALUE));
                    initialQueueIndex = 0;
                }

                // When the id is not found and no metadata was supplied, nothing is loaded and the
                // request has no effect.
                if (initialQueueIndex >= 0) {
                    mPlaybackManager.loadQueue(queue, metadataMap, initialQueueIndex, playWhenReady);
                }
            }
        }

        private void performSearch(String query, Bundle extras, boolean playWhenReady) {
            log("process from search {" + query + "} play when ready " + playWhenReady);
            // A search request is handled as a plain play request, so it resumes playback or falls
            // back to the live stream.
            onPlay();
            if (TextUtils.isEmpty(query)) {

            } else {

            }
        }

    };

    @Nullable
    private static List<Audio> getQueueAudios(@Nullable Bundle extras) {
        // Returns null both for missing extras and for a missing key.
        return (extras != null) ? extras.getParcelableArrayList(EXTRA_MEDIA_QUEUE_AUDIOS) : null;
    }

    @Nullable
    private static CharSequence getQueueTitle(@Nullable Bundle extras) {
        return (extras != null) ? extras.getCharSequence(EXTRA_MEDIA_QUEUE_TITLE) : null;
    }

    @Nullable
    public static MediaMetadataCompat getMediaMetadata(@Nullable Bundle extras) {
        if (extras != null) {
            // The class loader must be set before unmarshalling, or the bundle cannot create the
            // MediaMetadataCompat; a missing key or a value of another type gives null.
            extras.setClassLoader(MediaMetadataCompat.class.getClassLoader());
            Parcelable parcelable = extras.getParcelable(EXTRA_MEDIA_METADATA);
            if (parcelable instanceof MediaMetadataCompat) {
                return (MediaMetadataCompat) parcelable;
            }
        }
        return null;
    }

    private static void log(String msg) {
    }

    /**
     * Runs on the looper of the thread that created the service, so session metadata updates
     * happen there in arrival order.
     */
    private static final class ServiceHandler extends Handler {

        /**
         * Stays null until the set-session message is handled; metadata messages arriving while it
         * is null are ignored.
         */
        private MediaSessionCompat mMediaSession;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_SET_MEDIA_SESSION) {
                mMediaSession = (MediaSessionCompat) msg.obj;
            } else if (msg.what == MESSAGE_SET_MEDIA_METADATA) {
                if (mMediaSession != null) {
                    mMediaSession.setMetadata((MediaMetadataCompat) msg.obj);
                }
            }
        }
    }
}
