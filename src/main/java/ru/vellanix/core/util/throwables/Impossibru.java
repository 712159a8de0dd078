package ru.vellanix.core.util.throwables;

import androidx.annotation.NonNull;

/**
 * Thrown where the code must never get: private constructors of utility classes and unreachable branches.
 */
public final class Impossibru extends RuntimeException {

    /**
     * For unreachable places that need no message.
     */
    public Impossibru() {
        super();
    }

    public Impossibru(@NonNull String message) {
        super(message);
    }
}
