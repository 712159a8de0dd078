/*
 * Each subscription binds its own connection to LiveBroadcastSongService and receives songs over a
 * pair of Messengers. On connect it sends a register message carrying its reply Messenger and the
 * flags. The service's song messages are handled on the main thread and emitted. Cancelling
 * unregisters the client and unbinds the service. The stream itself never completes or errors; it
 * ends only when the subscriber cancels.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Client of {@link LiveBroadcastSongService}: binds it while subscribed and emits each song it dispatches,
 * {@link #NO_METADATA} when there is none.
 */
public final class LiveBroadcastSongObserver {

    /**
     * Emitted when the service knows no song; Rx streams can't carry null.
     */
    public static final MediaMetadataCompat NO_METADATA = new MediaMetadataCompat.Builder().build();

    private LiveBroadcastSongObserver() {
        throw new Impossibru();
    }

    @NonNull
    public static Flowable<MediaMetadataCompat> asFlowable(@NonNull Context context, boolean dispatchCurrent, boolean forceUpdate) {
        Assertions.throwIfNull(context);
        final Context appContext = context.getApplicationContext();
        // Both flags true gives FLAG_DISPATCH_CURRENT | FLAG_FORCE_UPDATE, and both false gives 0;
        // the value travels in the register message's arg1.
        final int flags = (dispatchCurrent ? LiveBroadcastSongService.FLAG_DISPATCH_CURRENT : 0)
                | (forceUpdate ? LiveBroadcastSongService.FLAG_FORCE_UPDATE : 0);
        return Flowable.<MediaMetadataCompat>create(emitter -> {
            // Returning true marks every message as handled; messages of any other kind are
            // ignored.
            final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                if (msg.what == LiveBroadcastSongService.MESSAGE_DISPATCH_SONG_CHANGED) {
                    final Bundle data = msg.getData();
                    // The bundle needs a class loader that knows MediaMetadataCompat before
                    // getParcelable can rebuild the metadata.
                    data.setClassLoader(MediaMetadataCompat.class.getClassLoader());
                    final MediaMetadataCompat metadata = data.getParcelable(LiveBroadcastSongService.EXTRA_METADATA);
                    emitter.onNext(metadata == null ? NO_METADATA : metadata);
                }
                return true;
            }));
            // A one-slot array lets the connection callbacks set the service Messenger that the
            // cancel action later reads.
            final Messenger[] service = new Messenger[1];
            final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service[0] = new Messenger(binder);
                    // This runs again whenever the service reconnects, so the client is registered
                    // anew each time.
                    send(service[0], client, LiveBroadcastSongService.MESSAGE_REGISTER_CLIENT, flags);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    service[0] = null;
                }
            };
            appContext.bindService(new Intent(appContext, LiveBroadcastSongService.class), connection, Context.BIND_AUTO_CREATE);
            // The unregister message is sent only while connected. unbindService always runs, on
            // the same application context that did the binding.
            emitter.setCancellable(() -> {
                if (service[0] != null) {
                    send(service[0], client, LiveBroadcastSongService.MESSAGE_UNREGISTER_CLIENT, 0);
                }
                appContext.unbindService(connection);
            });
        }, BackpressureStrategy.LATEST);
    }

    private static void send(@NonNull Messenger service, @NonNull Messenger client, int what, int flags) {
        // arg1 carries the flags, arg2 is 0, and replyTo tells the service where to send its
        // songs.
        final Message message = Message.obtain(null, what, flags, 0);
        message.replyTo = client;
        try {
            service.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged; the stream is not failed.
            SafeLog.log(e);
        }
    }
}
