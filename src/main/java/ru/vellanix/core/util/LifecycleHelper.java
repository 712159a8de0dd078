/*
 * Registers one to seven LifecycleObservers on a LifecycleOwner's Lifecycle in a single call. Each
 * overload fetches the Lifecycle once and adds the observers in argument order. Per the androidx
 * contract, an observer added after the owner has moved past its initial state is brought up to
 * the current state, so earlier arguments get their catch-up events before later ones.
 */
package ru.vellanix.core.util;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import ru.vellanix.core.util.throwables.Impossibru;

public final class LifecycleHelper {

    /**
     * Throwing here means the class cannot be instantiated.
     */
    private LifecycleHelper() {
        throw new Impossibru();
    }

    /**
     * Equivalent to calling owner.getLifecycle().addObserver(observer) directly.
     */
    public static void addObservers(@NonNull LifecycleOwner owner,
                                    @NonNull LifecycleObserver observer) {
        owner.getLifecycle().addObserver(observer);
    }

    public static void addObservers(@NonNull LifecycleOwner owner,
                                    @NonNull LifecycleObserver observer,
                                    @NonNull LifecycleObserver observer1) {
        // Reading getLifecycle once keeps every registration in this call on the same Lifecycle
        // object.
        Lifecycle lifecycle = owner.getLifecycle();
        lifecycle.addObserver(observer);
        lifecycle.addObserver(observer1);
    }

    public static void addObservers(@NonNull LifecycleOwner owner,
                                    @NonNull LifecycleObserver observer,
                                    @NonNull LifecycleObserver observer1,
                                    @NonNull LifecycleObserver observer2) {
        // Order matters only for event delivery: observer is registered, and may already be
        // brought to the current state, before observer1 and observer2 are added.
        Lifecycle lifecycle = owner.getLifecycle();
        lifecycle.addObserver(observer);
        lifecycle.addObserver(observer1);
        lifecycle.addObserver(observer2);
    }

    public static void addObservers(@NonNull LifecycleOwner owner,
                                    @NonNull LifecycleObserver observer,
                                    @NonNull LifecycleObserver observer1,
                                    @NonNull LifecycleObserver observer2,
                                    @NonNull LifecycleObserver observer3) {
        // LifecycleRegistry, the usual Lifecycle implementation, expects addObserver on the main
        // thread, so every overload carries that requirement.
        Lifecycle lifecycle = owner.getLifecycle();
        lifecycle.addObserver(observer);
        lifecycle.addObserver(observer1);
        lifecycle.addObserver(observer2);
        lifecycle.addObserver(observer3);
    }

    public static void addObservers(@NonNull LifecycleOwner owner,
                                    @NonNull LifecycleObserver observer,
                                    @NonNull LifecycleObserver observer1,
                                    @NonNull LifecycleObserver observer2,
                                    @NonNull LifecycleObserver observer3,
                                    @NonNull LifecycleObserver observer4) {
        // Passing the same observer twice is ignored by LifecycleRegistry rather than registering
        // it twice.
        Lifecycle lifecycle = owner.getLifecycle();
        lifecycle.addObserver(observer);
        lifecycle.addObserver(observer1);
        lifecycle.addObserver(observer2);
        lifecycle.addObserver(observer3);
        lifecycle.addObserver(observer4);
    }

    public static void addObservers(@NonNull LifecycleOwner owner,
                                    @NonNull LifecycleObserver observer,
                                    @NonNull LifecycleObserver observer1,
                                    @NonNull LifecycleObserver observer2,
                                    @NonNull LifecycleObserver observer3,
                                    @NonNull LifecycleObserver observer4,
                                    @NonNull LifecycleObserver observer5) {
        // A null observer is not checked here; the outcome is left to the Lifecycle
        // implementation.
        Lifecycle lifecycle = owner.getLifecycle();
        lifecycle.addObserver(observer);
        lifecycle.addObserver(observer1);
        lifecycle.addObserver(observer2);
        lifecycle.addObserver(observer3);
        lifecycle.addObserver(observer4);
        lifecycle.addObserver(observer5);
    }

    public static void addObservers(@NonNull LifecycleOwner owner,
                                    @NonNull LifecycleObserver observer,
                                    @NonNull LifecycleObserver observer1,
                                    @NonNull LifecycleObserver observer2,
                                    @NonNull LifecycleObserver observer3,
                                    @NonNull LifecycleObserver observer4,
                                    @NonNull LifecycleObserver observer5,
                                    @NonNull LifecycleObserver observer6) {
        // The seven-observer form is the largest overload; more observers need several calls on
        // the same owner.
        Lifecycle lifecycle = owner.getLifecycle();
        lifecycle.addObserver(observer);
        lifecycle.addObserver(observer1);
        lifecycle.addObserver(observer2);
        lifecycle.addObserver(observer3);
        lifecycle.addObserver(observer4);
        lifecycle.addObserver(observer5);
        lifecycle.addObserver(observer6);
    }
}
