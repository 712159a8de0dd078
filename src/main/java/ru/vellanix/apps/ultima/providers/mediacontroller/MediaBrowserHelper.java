/*
 * Keeps one media-browser connection to MusicBrowserService per activity and publishes the
 * resulting session controller as a stream. getInstance creates or reuses the helper for an
 * activity through a static weak map. While the helper observes the activity's lifecycle, ON_START
 * connects, ON_STOP detaches the controller and disconnects, and ON_DESTROY releases the browser
 * and the map entry. On connection the session token becomes a MediaControllerCompat that is set
 * on the activity and wrapped in a MediaControllerHolder. On stop an empty holder is published, so
 * subscribers see the controller go away.
 */
package ru.vellanix.apps.ultima.providers.mediacontroller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import ru.vellanix.apps.ultima.player.MusicBrowserService;
import ru.vellanix.apps.ultima.utils.SafeLog;

public final class MediaBrowserHelper implements LifecycleObserver, MediaControllerProvider {
    // Экземпляр хранится, пока жива соответствующая ключу Activity.
    private static final WeakHashMap<Activity, MediaBrowserHelper> INSTANCES = new WeakHashMap<>();

    private final WeakReference<Activity> mActivityRef;
    /**
     * Replays the latest holder to each new subscriber, and stays empty until the first connection
     * or stop.
     */
    private final BehaviorRelay<MediaControllerHolder> mControllerRelay = BehaviorRelay.create();
    private MediaBrowserCompat mMediaBrowser;

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                // Any failure here, including the RemoteException from creating the controller, is
                // logged instead of being thrown out of the browser's callback.
                onServiceConnected(mMediaBrowser.getSessionToken());

            } catch (Throwable t) {
                SafeLog.log(t);
            }
        }
    };

    private MediaBrowserHelper(@NonNull Activity activity) {
        mActivityRef = new WeakReference<>(activity);
        // The browser gets the application context, and the activity is reached only through the
        // weak reference.
        mMediaBrowser = createMusicBrowser(activity.getApplicationContext(), mConnectionCallback);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @SuppressWarnings("unused")
    public void onActivityStart() {
        // Each start connects and is paired with the disconnect in onActivityStop.
        mMediaBrowser.connect();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    @SuppressWarnings("unused")
    public void onActivityStop() {
        Activity activity = mActivityRef.get();
        if (activity != null) {
            // Detaching the controller from the activity first means the activity no longer refers
            // to the session that is being disconnected.
            MediaControllerCompat.setMediaController(activity, null);
        }
        mMediaBrowser.disconnect();
        // Publishes an empty holder so subscribers learn that the controller is gone; RxJava
        // relays cannot emit a bare null.
        notifyControllerChanged(null);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    @SuppressWarnings("unused")
    public void onDestroy() {
        // Dropping the browser and the map entry lets the helper be collected together with its
        // activity.
        mMediaBrowser = null;
        Activity activity = mActivityRef.get();
        if (activity != null) {
            INSTANCES.remove(activity);
        }
    }

    @Override
    @NonNull
    public Flowable<MediaControllerHolder> mediaController() {
        return mControllerRelay.toFlowable(BackpressureStrategy.LATEST);
    }

    private void onServiceConnected(MediaSessionCompat.Token token) throws RemoteException {
        Activity activity = mActivityRef.get();
        // A finishing activity gets no controller, so a connection that completes after the user
        // leaves publishes nothing.
        if (activity != null && !activity.isFinishing()) {
            MediaControllerCompat mediaController = new MediaControllerCompat(activity.getApplicationContext(), token);
            MediaControllerCompat.setMediaController(activity, mediaController);
            notifyControllerChanged(mediaController);
        }
    }

    private void notifyControllerChanged(@NonNull MediaControllerCompat mediaController) {
        // A null argument, as passed from onActivityStop, maps to an empty holder, because the
        // relay cannot carry null.
        MediaControllerHolder holder = (mediaController == null) ? new MediaControllerHolder() : new MediaControllerHolder(mediaController);
        mControllerRelay.accept(holder);
    }

    @NonNull
    private static MediaBrowserCompat createMusicBrowser(@NonNull Context context, @NonNull MediaBrowserCompat.ConnectionCallback connectionCallback) {
        ComponentName componentName = new ComponentName(context, MusicBrowserService.class);
        // The null root hints give an explicit connection by component name to MusicBrowserService
        // in this app.
        return new MediaBrowserCompat(context, componentName, connectionCallback, null);
    }

    @NonNull
    public static MediaBrowserHelper getInstance(@NonNull Activity activity) {
        // Locking the map makes lookup and insertion one step, so concurrent callers for the same
        // activity get the same helper. Because the map keys are weak, an entry also disappears
        // once its activity is collected, even without ON_DESTROY.
        synchronized (INSTANCES) {
            MediaBrowserHelper mediaBrowserHelper = INSTANCES.get(activity);
            if (mediaBrowserHelper == null) {
                mediaBrowserHelper = new MediaBrowserHelper(activity);
                INSTANCES.put(activity, mediaBrowserHelper);
            }
            return mediaBrowserHelper;
        }
    }
}
