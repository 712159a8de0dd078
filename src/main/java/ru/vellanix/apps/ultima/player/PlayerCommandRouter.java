/*
 * Routes custom media-session commands of the form "target ! command" to an interpreter chosen by
 * target; sendCommand builds the same format on the controller side. SleepTimer is the only target
 * handled.
 */
package ru.vellanix.apps.ultima.player;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Pattern;

import ru.vellanix.apps.ultima.player.rpc.CommandInterperter;

import static ru.vellanix.core.util.Assertions.throwIfNull;

public final class PlayerCommandRouter {

    @SuppressWarnings("WeakerAccess")
    public static final String TARGET_SLEEP_TIMER = "SleepTimer";

    private static final String DIVIDER = " ! ";
    private static final Pattern DIVIDER_PATTERN = Pattern.compile(DIVIDER);

    private CommandInterperter mSleepTimerInterpreter;

    public PlayerCommandRouter(@NonNull CommandInterperter sleepTimerInterpreter) {
        throwIfNull(sleepTimerInterpreter);
        mSleepTimerInterpreter = sleepTimerInterpreter;
    }

    /**
     * Splits only at the first divider, so "SleepTimer ! set ! 30" gives target "SleepTimer" and
     * command "set ! 30". Input without a divider, or with an unknown target, throws
     * IllegalArgumentException.
     */
    public void onCommand(@NonNull String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {
        throwIfNull(command);

        String[] result = DIVIDER_PATTERN.split(command, 2);
        if (result.length < 2) {
            throw new IllegalArgumentException("wrong command format");
        }
        String target = result[0];
        String cmd = result[1];
        switch (target) {
            case TARGET_SLEEP_TIMER:
                mSleepTimerInterpreter.onCommand(cmd, extras, cb);
                break;
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }

    @NonNull
    public static void sendCommand(
        @NonNull MediaControllerCompat controller,
        @NonNull String target,
        @NonNull String command,
        @Nullable Bundle params,
        @Nullable ResultReceiver cb) {
        throwIfNull(controller, target, command);
        // When no receiver is given, a fresh ResultReceiver with a null Handler is passed instead.
        controller.sendCommand(getCommand(target, command), params, cb == null ? new ResultReceiver(null) : cb);
    }

    @NonNull
    private static String getCommand(@NonNull String target, @NonNull String command) {
        throwIfNull(target, command);
        return target + DIVIDER + command;
    }
}
