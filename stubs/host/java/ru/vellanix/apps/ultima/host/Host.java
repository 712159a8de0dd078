/*
 * The host's part (what Android would do for the app), shared by the tests and the start example:
 * the media session system service, binding the app's services, and no Play Store (TestUltimaApplication).
 */
package ru.vellanix.apps.ultima.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import ru.vellanix.apps.ultima.player.MusicBrowserService;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongService;

public final class Host {

    private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();
    public final FakeMediaSessionService mediaSessions;

    private Host(Application app) {
        mediaSessions = FakeMediaSessionService.install(app);
        // The music service binds the live song service as it starts.
        bind(app, LiveBroadcastSongService.class, new Intent());
        bind(app, MusicBrowserService.class, new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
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

    /** What the OS does for bindService(): creates the service and hands its onBind() binder to each client. */
    private void bind(Application app, Class<? extends Service> serviceClass, Intent intent) {
        final ComponentName component = new ComponentName(app, serviceClass);
        intent.setComponent(component);
        final ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
        mServices.add(controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, controller.get().onBind(intent));
    }
}
