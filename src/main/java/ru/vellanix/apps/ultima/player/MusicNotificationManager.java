/*
 * Builds and posts the media-style playback notification for MusicBrowserService, keeping it in
 * step with the service's media session. The constructor binds a MediaControllerCompat to the
 * session token, and its callback rebuilds the notification on every playback-state or metadata
 * change. createNotification assembles title, artwork, transport actions and compact-view slots
 * from the controller's current state, starting a Fresco fetch when the artwork is not yet
 * decoded. That fetch later re-posts the same builder with the image. startForeground and
 * stopForeground tie the notification to the service's foreground state through mForeground, and
 * mPostedBuilder lets late image results tell whether their build is still current.
 */
package ru.vellanix.apps.ultima.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;
import ru.vellanix.apps.ultima.utils.BitmapUtils;
import ru.vellanix.apps.ultima.utils.Compat;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.apps.ultima.utils.Utils;

final class MusicNotificationManager {

    private static final String NOTIFICATION_CHANNEL = "playback_control";
    private static final int NOTIFICATION_ID = 123;
    /**
     * Shared by every build. createNotification clears it before refilling it, so it holds only
     * the actions of the latest build.
     */
    private static final ArrayList<NotificationCompat.Action> TEMP_ACTION_ARRAY_LIST = new ArrayList<>();

    private final Context mContext;
    private final MusicBrowserService mService;

    private final NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPlayPendingIntent;
    private final PendingIntent mPausePendingIntent;
    private final PendingIntent mSkipToNextPendingIntent;
    private final PendingIntent mSkipToPreviousPendingIntent;

    private final PendingIntent mDeleteIntent;
    private final PendingIntent mContentPendingIntent;
    private final PendingIntent mDisplayIntent;

    private final int mPrimaryColor;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;

    private Bitmap mDefaultLargeIcon;

    /**
     * True between a successful startForeground and the next stopForeground. It keeps the service
     * from being promoted twice or demoted when it was never promoted.
     */
    private boolean mForeground;
    /**
     * The builder of the notification posted last; null once the notification is removed.
     */
    @Nullable
    private NotificationCompat.Builder mPostedBuilder;

    @SuppressLint("RestrictedApi")
    MusicNotificationManager(@NonNull MusicBrowserService service, @Nullable PendingIntent playbackIntent) throws RemoteException {
        mService = service;
        // Runs before mContext is assigned. It needs only mService, and the callback field is
        // already set by its initializer.
        updateSessionToken();

        // Themed wrapper so that colorAccent below resolves against the app theme rather than the
        // bare service context.
        Context context = new ContextThemeWrapper(service, R.style.MainActivityTheme);
        mContext = context;

        mPrimaryColor = Compat.getColorFromAttribute(context, R.attr.colorAccent);
        createNotificationChannel(mContext);
        mNotificationManager = NotificationManagerCompat.from(context);
        // Clears any notification this app left posted before the controller starts reposting
        // under NOTIFICATION_ID.
        mNotificationManager.cancelAll();

        // Each transport PendingIntent is built through MediaButtonReceiver with this component,
        // so taps reach the session as media-button events. Stop doubles as the delete and cancel
        // intent.
        ComponentName cn = new ComponentName(this.mService, MediaButtonReceiver.class);
        mPlayPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this.mService, cn, PlaybackStateCompat.ACTION_PLAY);
        mPausePendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this.mService, cn, PlaybackStateCompat.ACTION_PAUSE);
        mSkipToNextPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this.mService, cn, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        mSkipToPreviousPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this.mService, cn, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        mDeleteIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this.mService, cn, PlaybackStateCompat.ACTION_STOP);
        mContentPendingIntent = playbackIntent;
        mDisplayIntent = null;
    }

    void startForeground() {
        if (!mForeground) {
            // Null when there is no session or no playback state yet. mForeground then stays
            // false, so a later call can try again.
            Notification notification = createNotification();
            if (notification != null) {
                mForeground = true;
                // Posted before startForeground with the same id and notification, so both refer
                // to one entry.
                mNotificationManager.notify(NOTIFICATION_ID, notification);
                mService.startForeground(NOTIFICATION_ID, notification);
            }
        }
    }

    void stopForeground(boolean removeNotification) {
        if (mForeground) {
            mForeground = false;
            mService.stopForeground(removeNotification);
        }
        // Clearing mPostedBuilder makes any image fetch still in flight drop its result instead of
        // reposting a removed notification. The cancel is guarded and logged so a failure does not
        // escape this call.
        if (removeNotification) {
            mPostedBuilder = null;
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
            } catch (Throwable t) {
                SafeLog.log(t);
            }
        }
    }

    @Nullable
    private Notification createNotification() {
        // No notification without a live session, or in STATE_NONE. Callers treat null as "post
        // nothing" and leave any existing notification untouched.
        if (mSessionToken == null || mController == null) {
            return null;
        }
        PlaybackStateCompat playbackState = mController.getPlaybackState();
        if (playbackState == null || playbackState.getState() == PlaybackStateCompat.STATE_NONE) {
            return null;
        }

        // Metadata is read only when the PRO version is enabled. Otherwise description stays null,
        // so no title, text or track art is set and the placeholder icon is used.
        MediaMetadataCompat metadata = UltimaApplication.getPurchaseController().isPROVersionEnabled() ? mController.getMetadata() : null;
        MediaDescriptionCompat description = metadata == null ? null : metadata.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL);
        // Every caller posts what this returns.
        mPostedBuilder = builder;
        Bitmap bitmap = null;
        ImageRequest imageRequest;
        DataSource<CloseableReference<CloseableImage>> dataSource;
        // Artwork lookup order: bitmap embedded as album art, then generic art, then the
        // decoded-image cache for the icon URI, then an async fetch. If nothing is found now, the
        // placeholder is used.
        if (description != null) {
            bitmap = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            if (bitmap == null) {
                bitmap = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
            }

            if (bitmap == null && description.getIconUri() != null) {
                imageRequest = ImageRequestBuilder.newBuilderWithSource(description.getIconUri()).build();
                bitmap = BitmapUtils.getBitmapFromCache(imageRequest);

                if (bitmap == null) {
                    // The fetch result arrives later through createSubscriber, which patches this
                    // same builder. Meanwhile the notification is built with the placeholder.
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
                    dataSource.subscribe(createSubscriber(builder, description.getIconUri(), dataSource), UiThreadImmediateExecutorService.getInstance());
                }
            }
        }
        if (bitmap == null) {
            // Decoded once and kept for all later builds.
            if (mDefaultLargeIcon == null) {
                mDefaultLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_notification_placeholder);
            }
            bitmap = mDefaultLargeIcon;
        }

        ArrayList<NotificationCompat.Action> actions = TEMP_ACTION_ARRAY_LIST;
        actions.clear();
        actions.ensureCapacity(3);

        // Each button is added only if the session advertises the matching action in this mask.
        // Prev, play-or-pause, then next gives at most three actions in that order.
        long actionMask = playbackState.getActions();

        if (Utils.hasFlag(actionMask, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)) {
            actions.add(new NotificationCompat.Action(R.drawable.vc_notification_rewind,
                    mContext.getString(R.string.action_skip_to_previous), mSkipToPreviousPendingIntent));
        }
        // Playing shows pause and stopped or paused shows play, both checked against the combined
        // play-pause flag as well.
        if (ControllerUtility.isPlayingState(playbackState)) {
            if (Utils.hasFlag(actionMask, PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE)) {
                actions.add(new NotificationCompat.Action(R.drawable.vc_notification_pause,
                        mContext.getString(R.string.action_pause), mPausePendingIntent));
            }
        } else {
            if (Utils.hasFlag(actionMask, PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY)) {
                actions.add(new NotificationCompat.Action(R.drawable.vc_notification_play,
                        mContext.getString(R.string.action_play), mPlayPendingIntent));
            }
        }
        if (Utils.hasFlag(actionMask, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)) {
            actions.add(new NotificationCompat.Action(R.drawable.vc_notification_forward,
                    mContext.getString(R.string.action_skip_to_next), mSkipToNextPendingIntent));
        }

        int playPauseActionIndex = -1;
        int cancelActionIndex = -1;

        // Besides adding each action, the loop records where the play/pause and delete actions
        // landed, so the compact view can point at them by index.
        for (int x = 0, n = actions.size(); x < n; x++) {
            NotificationCompat.Action action = actions.get(x);
            if (action.getActionIntent() == mPlayPendingIntent || action.getActionIntent() == mPausePendingIntent) {
                playPauseActionIndex = x;
            } else if (action.getActionIntent() == mDeleteIntent) {
                cancelActionIndex = x;
            }
            builder.addAction(action);
        }

        if (description != null) {
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle());
        }

        // configure style
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(getActionsInCompactView(playPauseActionIndex, cancelActionIndex))
                .setMediaSession(mSessionToken)
                .setCancelButtonIntent(mDeleteIntent)
                .setShowCancelButton(true)
        ).extend(new NotificationCompat.WearableExtender()
                .setDisplayIntent(mDisplayIntent)
                .setBackground(bitmap)
                .setCustomSizePreset(NotificationCompat.WearableExtender.SIZE_FULL_SCREEN));


        builder.setColor(mPrimaryColor)
                .setDeleteIntent(mDeleteIntent)
                .setSmallIcon(R.drawable.vc_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setContentIntent(mContentPendingIntent);
        // Ongoing only while playing, so a paused notification can be swiped away, which fires
        // mDeleteIntent (stop).
        builder.setOngoing(ControllerUtility.isPlayingState(playbackState.getState()));

        // Same bitmap as the wearable background set above.
        builder.setLargeIcon(bitmap);

        builder.setColorized(true);
        // No sound or vibration, matching the silent channel settings on older API levels where
        // channels do not apply.
        builder.setSound(null);
        builder.setVibrate(null);
        return builder.build();
    }

    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mService.getSessionToken();
        // Nothing changes when the token is the same. On a change the old controller's callback is
        // removed first so a stale session cannot trigger rebuilds.
        if (!Utils.equalsObjects(freshToken, mSessionToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCallback);
                mController = null;
            }
            mSessionToken = freshToken;
            // A null token leaves mController null, which makes createNotification return null
            // until a new session appears.
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mService, mSessionToken);
                mController.registerCallback(mCallback);
            }
        }
    }

    /**
     * Field initializer, so the callback exists before the constructor registers it through
     * updateSessionToken.
     */
    private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            try {
                // Re-reads the service's token, moving the controller to a replacement session or
                // dropping it if there is none.
                updateSessionToken();
            } catch (RemoteException e) {
                SafeLog.log(e);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Rebuilt from scratch on each change. On null the previously posted notification
            // stays as it was.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    };

    /**
     * The builder captured here comes from the build that started the fetch. The image is applied
     * only while that build is still the one posted and the current metadata still points to the
     * same icon URI, so a late result for an older state or track, or for a removed notification,
     * is dropped.
     */
    private BaseBitmapDataSubscriber createSubscriber(
            @NonNull final NotificationCompat.Builder builder,
            @NonNull final Uri uri,
            @NonNull final DataSource source
    ) {
        return new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // Only the final result is used. Closing the source releases the pipeline's
                // reference to the decoded image.
                if (source.isFinished()) {
                    source.close();
                    if (bitmap != null
                            && mController != null
                            && mController.getMetadata() != null
                            && builder == mPostedBuilder) {
                        MediaDescriptionCompat description = mController.getMetadata().getDescription();
                        if (Utils.equalsObjects(uri, description.getIconUri())) {
                            // A new bitmap is made from the result before the builder keeps it,
                            // because a BaseBitmapDataSubscriber bitmap is meant for use only
                            // within this callback.
                            Notification notification = builder.setLargeIcon(Bitmap.createBitmap(bitmap)).build();
                            mNotificationManager.notify(NOTIFICATION_ID, notification);
                        }
                    }
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                // Failures are ignored apart from releasing the source, so the placeholder icon
                // stays.
                source.close();
            }
        };
    }

    @Nullable
    private static int[] getActionsInCompactView(int playPauseActionIndex, int cancelActionIndex) {
        // Maps recorded indices to compact-view slots. For example, prev, pause and next give
        // playPause=1 and cancel=-1, which yields {1}. With neither index found it returns null
        // and no compact actions are set.
        if (playPauseActionIndex != -1) {
            if (cancelActionIndex != -1) {
                return toArray(playPauseActionIndex, cancelActionIndex);
            }
            return toArray(playPauseActionIndex);
        }
        if (cancelActionIndex != -1) {
            return toArray(cancelActionIndex);
        }
        return null;
    }

    private static void createNotificationChannel(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created only when missing, so an existing channel keeps whatever settings it already
        // has.
        if (nm != null && nm.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    context.getString(R.string.notification_channel_playback_control_title),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);

            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the varargs array built at the call site, one element per argument.
     */
    private static int[] toArray(int... items) {
        return items;
    }
}
