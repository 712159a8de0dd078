/*
 * Bound service that shares the current live song with clients over Messenger IPC. onCreate builds
 * LiveBroadcastSongModel from the provider factory and the default preferences, then starts it.
 * Each song change becomes a MediaMetadataCompat posted to ServiceHandler, which caches the latest
 * one and sends it in a Bundle under EXTRA_METADATA to every registered client. Clients register
 * and unregister with messages that carry their replyTo Messenger; registration flags can ask for
 * the cached metadata at once and for a forced refresh.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.vellanix.apps.ultima.model.util.GsonFactory;
import ru.vellanix.apps.ultima.providers.ProvidersFactory;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

public final class LiveBroadcastSongService extends Service {

    private static final String TAG = "LiveSongService";

    /**
     * Message codes that ServiceHandler understands; MESSAGE_DISPATCH_SONG_CHANGED is also the
     * what of every message sent to clients.
     */
    public static final int MESSAGE_REGISTER_CLIENT = 1;
    public static final int MESSAGE_UNREGISTER_CLIENT = 2;
    public static final int MESSAGE_UNREGISTER_ALL_CLIENTS = 3;
    public static final int MESSAGE_DISPATCH_SONG_CHANGED = 4;

    /**
     * Bit flags read from arg1 of MESSAGE_REGISTER_CLIENT. They can be combined: 1 | 2 = 3 asks
     * for both.
     */
    public static final int FLAG_DISPATCH_CURRENT = 1 << 0;
    public static final int FLAG_FORCE_UPDATE = 1 << 1;

    static final String EXTRA_METADATA = "com.imgradio.pilotfm.MEDIA_METADATA";

    /**
     * Created while Android constructs the service on the main thread, so handleMessage runs on
     * that thread's looper and every change to the client list happens there.
     */
    private final Handler mHandler = new ServiceHandler(this);
    private final Messenger mMessenger = new Messenger(mHandler);

    private LiveBroadcastSongModel mLiveBroadcastSongModel;

    @Override
    public void onCreate() {
        super.onCreate();
        log("create service");
        // The model's constructor may already report a restored song, which gets queued to the
        // handler.
        mLiveBroadcastSongModel = createModel();
        mLiveBroadcastSongModel.start();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        log("destroy service");
        // Queued rather than run directly, so clients are dropped only after any song messages
        // already posted.
        mHandler.sendEmptyMessage(MESSAGE_UNREGISTER_ALL_CLIENTS);
        mLiveBroadcastSongModel.stop();
        super.onDestroy();
    }

    private void forceUpdate() {
        mLiveBroadcastSongModel.forceUpdate();
    }

    private void onTrackChanged(@Nullable Song song) {
        // A null song posts no obj, so clients receive a Bundle whose metadata entry is null.
        if (song == null) {
            mHandler.sendEmptyMessage(MESSAGE_DISPATCH_SONG_CHANGED);
        } else {
            final MediaMetadataCompat mediaMetadata = song.toMediaMetadataBuilder().build();
            mHandler.obtainMessage(MESSAGE_DISPATCH_SONG_CHANGED, mediaMetadata).sendToTarget();
        }
    }

    private LiveBroadcastSongModel createModel() {
        final ProvidersFactory providersFactory = UltimaProvidersFactory.getInstance(this);
        final RadioPlaylistProvider playlistProvider = providersFactory.getRadioPlaylistProvider();
        final TimeProvider timeProvider = providersFactory.getTimeProvider();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final Gson gson = GsonFactory.create();
        final LiveBroadcastSongRepository repository = new LiveBroadcastSongRepository(preferences, gson);
        // onTrackChanged only posts to mHandler, so it works even while mLiveBroadcastSongModel is
        // still unassigned.
        return new LiveBroadcastSongModel(playlistProvider, timeProvider, repository, this::onTrackChanged);
    }

    private static final class ServiceHandler extends Handler {

        private final List<Messenger> mMessengers = new ArrayList<>();

        /**
         * Weak reference: once the service has been collected, forced updates are skipped.
         */
        private final WeakReference<LiveBroadcastSongService> mOwner;

        /**
         * The latest metadata seen; null until the first change and after a null song. It is sent
         * to newly registering clients that ask for it.
         */
        private MediaMetadataCompat mLastMediaMetadata;

        public ServiceHandler(@NonNull LiveBroadcastSongService service) {
            Assertions.throwIfNull(service);
            mOwner = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_REGISTER_CLIENT) {
                if (msg.replyTo != null) {
                    // Registering again with the same Messenger adds no duplicate but still
                    // applies the flags.
                    if (!mMessengers.contains(msg.replyTo)) {
                        mMessengers.add(msg.replyTo);
                    }
                    // arg1 holds the flags. FLAG_DISPATCH_CURRENT sends the cached metadata to
                    // this client only; FLAG_FORCE_UPDATE asks the model for an immediate request,
                    // which is still throttled to 5 s.
                    final long flags = msg.arg1;
                    if (Utils.hasFlag(flags, FLAG_DISPATCH_CURRENT)) {
                        final Bundle data = new Bundle();
                        data.setClassLoader(MediaMetadataCompat.class.getClassLoader());
                        data.putParcelable(EXTRA_METADATA, mLastMediaMetadata);
                        sendData(msg.replyTo, data);
                    }
                    if (Utils.hasFlag(flags, FLAG_FORCE_UPDATE)) {
                        forceUpdate(mOwner);
                    }
                }
            } else if (msg.what == MESSAGE_UNREGISTER_CLIENT) {
                if (msg.replyTo != null) {
                    mMessengers.remove(msg.replyTo);
                }
            } else if (msg.what == MESSAGE_UNREGISTER_ALL_CLIENTS) {
                mMessengers.clear();
            } else if (msg.what == MESSAGE_DISPATCH_SONG_CHANGED) {
                // obj is null for a null song; the cache is overwritten either way before the
                // broadcast.
                mLastMediaMetadata = (MediaMetadataCompat) msg.obj;
                final Bundle data = new Bundle();
                data.setClassLoader(MediaMetadataCompat.class.getClassLoader());
                data.putParcelable(EXTRA_METADATA, mLastMediaMetadata);

                // sendData catches RemoteException, so one failing client does not stop delivery
                // to the rest.
                for (Messenger messenger : mMessengers) {
                    sendData(messenger, data);
                }
            }
        }

        private static void forceUpdate(@NonNull WeakReference<LiveBroadcastSongService> owner) {
            final LiveBroadcastSongService service = owner.get();
            if (service != null) {
                service.forceUpdate();
            }
        }

        private static void sendData(@NonNull Messenger messenger, @Nullable Bundle data) {
            final Message message = Message.obtain();
            message.what = MESSAGE_DISPATCH_SONG_CHANGED;
            message.setData(data);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                SafeLog.log(e);
            }
        }
    }

    private static void log(String msg) {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(
            flag = true, value = {
                    FLAG_DISPATCH_CURRENT,
                    FLAG_FORCE_UPDATE
            })
    public @interface RegisterFlags {
    }
}
