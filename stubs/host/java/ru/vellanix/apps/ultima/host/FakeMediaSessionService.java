/*
 * Stand-in for the system's media session service (Robolectric's does nothing): wires controllers to sessions.
 */
package ru.vellanix.apps.ultima.host;

import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test-side stand-in for system_server's MediaSessionService / MediaSessionRecord.
 *
 * <p>Under Robolectric, MediaSessionManager talks to a do-nothing deep proxy, so a framework
 * MediaSession never reaches its controllers: TransportControls.play*() are dropped and
 * setMetadata()/setPlaybackState() never reach MediaController.Callback. This fake wires
 * ISessionController calls to the session's ISessionCallback and ISession updates to the registered
 * ISessionControllerCallbacks, as the real MediaSessionRecord does.
 */
public final class FakeMediaSessionService {
    public final List<FakeSession> sessions = new CopyOnWriteArrayList<>();

    /** Installs into the MediaSessionManager of {@code context}'s base ContextImpl (services built by Robolectric share the application's). */
    public static FakeMediaSessionService install(Context context) {
        FakeMediaSessionService service = new FakeMediaSessionService();
        ISessionManager manager = proxy(ISessionManager.class, (m, args) -> {
            if (m.getName().equals("createSession")) {
                // Only the package, callback and tag are kept; unlike the system service, nothing
                // here checks that the package belongs to the calling uid, and any further
                // createSession arguments are ignored.
                FakeSession s = service.new FakeSession((String) args[0], (ISessionCallback) args[1], (String) args[2]);
                service.sessions.add(s);
                return s.session;
            }
            // Any other manager call that returns a List, such as the query for active sessions,
            // gets an empty list here, whereas the system service answers with the controllers of
            // its active sessions; every other manager call gets null or a zero value.
            if (m.getReturnType() == List.class) {
                return Collections.emptyList();
            }
            return null;
        });
        MediaSessionManager msm = context.getSystemService(MediaSessionManager.class);
        ReflectionHelpers.setField(msm, "mService", manager);
        return service;
    }

    public final class FakeSession {
        final String packageName;
        final String tag;
        final ISessionCallback callback;
        final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        public final List<String> calls = new CopyOnWriteArrayList<>();
        volatile Object metadata;
        volatile Object playbackState;
        volatile Object extras;
        volatile long flags;
        public volatile boolean active;
        final ISession session;
        final ISessionController controller;

        FakeSession(String packageName, ISessionCallback callback, String tag) {
            this.packageName = packageName;
            this.callback = callback;
            this.tag = tag;
            controller = proxy(ISessionController.class, this::onController);
            session = proxy(ISession.class, this::onSession);
        }

        private Object onSession(Method m, Object[] args) throws Exception {
            String name = m.getName();
            calls.add("session." + name);
            switch (name) {
                case "getController":
                    return controller;
                case "getBinderForSetQueue":
                    // Takes the queue's parcels; controllers read the queue through the compat session.
                    return new Binder();
                case "setFlags":
                    flags = (Integer) args[0];
                    return null;
                case "setActive":
                    active = (Boolean) args[0];
                    return null;
                case "setMetadata":
                    metadata = args[0];
                    broadcast("onMetadataChanged", args[0]);
                    return null;
                case "setPlaybackState":
                    playbackState = args[0];
                    broadcast("onPlaybackStateChanged", args[0]);
                    return null;
                case "setExtras":
                    extras = args[0];
                    broadcast("onExtrasChanged", args[0]);
                    return null;
                case "setQueueTitle":
                    broadcast("onQueueTitleChanged", args[0]);
                    return null;
                case "sendEvent":
                    broadcast("onEvent", args[0], args[1]);
                    return null;
                case "destroySession":
                    broadcast("onSessionDestroyed");
                    sessions.remove(this);
                    return null;
                default:
                    return null;
            }
        }

        private Object onController(Method m, Object[] args) throws Exception {
            String name = m.getName();
            calls.add("controller." + name);
            int pid = Process.myPid();
            int uid = Process.myUid();
            switch (name) {
                case "registerCallback":
                    controllers.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    IBinder b = ((IInterface) args[0]).asBinder();
                    controllers.removeIf(c -> c.asBinder() == b);
                    return null;
                case "getPackageName":
                    return packageName;
                case "getTag":
                    return tag;
                case "getFlags":
                    return flags;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return playbackState;
                case "getExtras":
                    return extras;
                // Gives a fresh empty Bundle, not the session info passed to createSession as the
                // system's session record does.
                case "getSessionInfo":
                    return new Bundle();
                case "sendMediaButton":
                    callback.onMediaButtonFromController((String) args[0], pid, uid,
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    // Always answers true here; the system's record answers false when the
                    // session's callback cannot be reached.
                    return true;
                case "skipToQueueItem":
                    callback.onSkipToTrack((String) args[0], pid, uid, (Long) args[1]);
                    return null;
                case "adjustVolume":
                    callback.onAdjustVolume((String) args[0], pid, uid, (Integer) args[2]);
                    return null;
                case "setVolumeTo":
                    callback.onSetVolumeTo((String) args[0], pid, uid, (Integer) args[2]);
                    return null;
                default:
                    // Transport controls: play(pkg, ...) -> onPlay(pkg, pid, uid, ...), sendCommand -> onCommand, ...
                    String target = name.equals("sendCommand") ? "onCommand"
                            : name.equals("sendCustomAction") ? "onCustomAction"
                            : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    for (Method cm : ISessionCallback.class.getMethods()) {
                        if (cm.getName().equals(target) && args != null && cm.getParameterCount() == args.length + 2) {
                            List<Object> a = new ArrayList<>();
                            a.add(args[0]);
                            a.add(pid);
                            a.add(uid);
                            a.addAll(Arrays.asList(args).subList(1, args.length));
                            cm.invoke(callback, a.toArray());
                            return null;
                        }
                    }
                    return null;
            }
        }

        private void broadcast(String method, Object... args) throws Exception {
            for (ISessionControllerCallback c : controllers) {
                for (Method cm : ISessionControllerCallback.class.getMethods()) {
                    if (cm.getName().equals(method) && cm.getParameterCount() == args.length) {
                        cm.invoke(c, args);
                    }
                }
            }
        }
    }

    interface Handler {
        Object handle(Method m, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T extends IInterface> T proxy(Class<T> iface, Handler handler) {
        Binder binder = new Binder();
        T p = (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (self, m, args) -> {
            if (m.getName().equals("asBinder") && m.getParameterCount() == 0) {
                return binder;
            }
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return iface.getSimpleName() + "@fake";
                }
            }
            Object r;
            try {
                r = handler.handle(m, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (r == null && m.getReturnType().isPrimitive() && m.getReturnType() != void.class) {
                Class<?> t = m.getReturnType();
                return t == boolean.class ? Boolean.FALSE : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f
                        : t == double.class ? (Object) 0d : (Object) 0;
            }
            return r;
        });
        binder.attachInterface(p, iface.getName());
        return p;
    }
}
