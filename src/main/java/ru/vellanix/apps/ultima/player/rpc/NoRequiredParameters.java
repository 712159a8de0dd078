package ru.vellanix.apps.ultima.player.rpc;

import androidx.annotation.NonNull;

/**
 * Unchecked exception thrown when a command arrives without an argument it needs.
 */
public final class NoRequiredParameters extends RuntimeException {
    public NoRequiredParameters(@NonNull String command) {
        super("There are no required parameters fo command " + command);
    }
}
