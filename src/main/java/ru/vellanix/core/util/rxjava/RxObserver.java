package ru.vellanix.core.util.rxjava;

import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Method references for subscribers that do not care about what they get.
 */
public final class RxObserver {

    /**
     * Never instantiated: even a reflective call throws.
     */
    private RxObserver() {
        throw new Impossibru();
    }

    /** Usable as an Rx {@code Action}. */
    public static void ignore() {
    }

    /** Usable as an Rx {@code Consumer}. */
    public static void ignore(Object value) {
    }
}
