package ru.vellanix.apps.ultima.player.rpc;

import androidx.annotation.NonNull;

/**
 * Unchecked exception for a command name the interpreter doesn't handle.
 */
public final class UnknownCommandException extends RuntimeException {
    public UnknownCommandException(@NonNull String command) {
        super(command + " is unknown command");
    }
}
