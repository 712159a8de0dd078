/*
 * Part of the media session stand-in: Robolectric's MediaController answers getMetadata() from its own
 * field; this one asks the session, as the framework does (FakeMediaSessionService answers).
 * Registered in robolectric.properties.
 */
package ru.vellanix.apps.ultima.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaController.class)
public class SessionMetadataShadow extends ShadowMediaController {

    @RealObject
    private MediaController mRealController;

    @Implementation
    @Override
    protected MediaMetadata getMetadata() {
        return reflector(ControllerReflector.class, mRealController).getMetadata();
    }

    @ForType(MediaController.class)
    interface ControllerReflector {
        @Direct
        MediaMetadata getMetadata();
    }
}
