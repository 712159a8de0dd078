/*
 * The host's part (what Android would do for the app), shared by the tests and the start example:
 * the media session system service, binding the app's services, and no Play Store (TestUltimaApplication).
 */
package ru.vellanix.apps.ultima.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import ru.vellanix.apps.ultima.player.MusicBrowserService;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongService;

public final class Host {

    private final Map<String, AtomicLong> mDecoded = new ConcurrentHashMap<>();

    private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();
    public final FakeMediaSessionService mediaSessions;

    private Host(Application app) {
        mediaSessions = FakeMediaSessionService.install(app);
        addDecoders();
        // The music service binds the live song service as it starts.
        bind(app, LiveBroadcastSongService.class, new Intent());
        bind(app, MusicBrowserService.class, new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        // The services run: the activity manager lists them.
        final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<? extends Service> controller : mServices) {
            final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, controller.get().getClass());
            running.add(info);
        }
        // The list is set once, so a service destroyed by stop() stays listed here, unlike in
        // Android's activity manager.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Threads for a stand-in server: daemons, so that a server left open does not keep the JVM running. */
    static ExecutorService daemonThreads(String name) {
        return Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Call before the app's first activity starts. */
    public static Host start(Application app) {
        return new Host(app);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        for (ServiceController<? extends Service> controller : mServices) {
            if (serviceClass.isInstance(controller.get())) {
                return (T) controller.get();
            }
        }
        throw new IllegalArgumentException(serviceClass.getName());
    }

    public void stop() {
        for (ServiceController<? extends Service> controller : mServices) {
            controller.destroy();
        }
    }

    /**
     * The device's decoders, MP3 for the stream and AAC for the placeholder sounds: each frame decodes to
     * silence, 1152 stereo 16-bit samples for MP3 and 1024 mono ones for the (mono) AAC sounds. ExoPlayer caches the codec list in a static map
     * that outlives Robolectric's reset, so it is cleared.
     */
    private void addDecoders() {
        MediaCodecUtil.clearDecoderInfoCache();
        addDecoder("c2.android.mp3.decoder", MediaFormat.MIMETYPE_AUDIO_MPEG, 1152 * 2 * 2);
        addDecoder("c2.android.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, 1024 * 2);
    }

    private void addDecoder(String name, String mime, int frameBytes) {
        final MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .build())
                .build());
        final AtomicLong decoded = new AtomicLong();
        mDecoded.put(mime, decoded);
        // Each non-empty input buffer yields one frame of zero bytes, whatever it holds: 1152 * 2
        // * 2 = 4608 bytes for MP3 and 1024 * 2 = 2048 for AAC. A real decoder's output follows
        // the stream.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(8192, frameBytes, (in, out) -> {
            final boolean hasData = in.hasRemaining();
            in.position(in.limit());
            if (hasData) {
                decoded.incrementAndGet();
                out.put(new byte[frameBytes]);
            }
        }));
    }

    /** How many buffers of {@code mime} (a MediaFormat.MIMETYPE_AUDIO_*) the device has decoded. */
    public long decoded(String mime) {
        return mDecoded.get(mime).get();
    }

    /** What the OS does for bindService(): creates the service and hands its onBind() binder to each client. */
    private void bind(Application app, Class<? extends Service> serviceClass, Intent intent) {
        final ComponentName component = new ComponentName(app, serviceClass);
        intent.setComponent(component);
        // The service is created here at start, before any client binds; Android creates it only
        // when a bindService() or startService() call reaches it.
        final ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
        mServices.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, controller.get().onBind(intent));
    }
}
