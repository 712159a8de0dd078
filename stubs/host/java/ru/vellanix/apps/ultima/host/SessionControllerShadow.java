/*
 * Part of the media session stand-in: Robolectric's MediaController answers getMetadata() and getExtras()
 * from its own fields and keeps its callbacks to itself; this one asks the session and registers the
 * callbacks with it, as the framework does (FakeMediaSessionService answers). Registered in
 * robolectric.properties.
 */
package ru.vellanix.apps.ultima.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaController.class)
public class SessionControllerShadow extends ShadowMediaController {

    @RealObject
    private MediaController mRealController;

    @Implementation
    @Override
    protected MediaMetadata getMetadata() {
        // Metadata given through ShadowMediaController.setMetadata is not returned here, unlike
        // Robolectric's own shadow, which answers from it.
        return reflector(ControllerReflector.class, mRealController).getMetadata();
    }

    @Implementation
    @Override
    protected Bundle getExtras() {
        return reflector(ControllerReflector.class, mRealController).getExtras();
    }

    @Implementation
    @Override
    protected void registerCallback(MediaController.Callback callback, Handler handler) {
        super.registerCallback(callback, handler);
        reflector(ControllerReflector.class, mRealController).registerCallback(callback, handler);
    }

    @Implementation
    @Override
    protected void unregisterCallback(MediaController.Callback callback) {
        super.unregisterCallback(callback);
        reflector(ControllerReflector.class, mRealController).unregisterCallback(callback);
    }

    @ForType(MediaController.class)
    interface ControllerReflector {
        @Direct
        MediaMetadata getMetadata();

        @Direct
        Bundle getExtras();

        @Direct
        void registerCallback(MediaController.Callback callback, Handler handler);

        @Direct
        void unregisterCallback(MediaController.Callback callback);
    }
}
