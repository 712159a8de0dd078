/*
 * Player-side handler for sleep timer commands: it maps each of the three command strings onto
 * PlayerSleepTimer. Scheduling needs a Bundle holding a Date under FIELD_DATE. Reading the time
 * replies through the given ResultReceiver with code 0 and the date under the same key, which
 * SleepTimer reads on the client side. Any other command string throws UnknownCommandException.
 */
package ru.vellanix.apps.ultima.player.sleeptimer;

import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import ru.vellanix.apps.ultima.player.PlayerSleepTimer;
import ru.vellanix.apps.ultima.player.rpc.CommandInterperter;
import ru.vellanix.apps.ultima.player.rpc.NoRequiredParameters;
import ru.vellanix.apps.ultima.player.rpc.UnknownCommandException;
import ru.vellanix.core.util.Assertions;

public final class SleepTimerCommandInterperter implements CommandInterperter {

    /**
     * These strings are shared with SleepTimer, so the client and this handler have to agree on
     * them exactly.
     */
    public static final String SCHEDULE_SLEEP = "schedule_sleep";
    public static final String UNSCHEDULE_SLEEP = "unschedule_sleep";
    public static final String GET_SLEEP_TIME = "get_sleep_time";

    public static final String FIELD_DATE = "date";

    private final PlayerSleepTimer mSleepTimer;

    public SleepTimerCommandInterperter(@NonNull PlayerSleepTimer pst) {
        Assertions.throwIfNull(pst);
        mSleepTimer = pst;
    }

    @Override
    public void onCommand(@NonNull String command, @Nullable Bundle arguments, @Nullable ResultReceiver cb) {
        Assertions.throwIfNull(command);

        // Each command takes a different argument: only SCHEDULE_SLEEP reads the Bundle, only
        // GET_SLEEP_TIME uses the receiver, and UNSCHEDULE_SLEEP needs neither.
        switch (command) {
            case SCHEDULE_SLEEP:
                scheduleSleep(arguments);
                break;

            case UNSCHEDULE_SLEEP:
                mSleepTimer.unscheduleSleep();
                break;

            case GET_SLEEP_TIME:
                getSleepTimeSleep(cb);
                break;

            default:
                throw new UnknownCommandException(command);
        }
    }

    /**
     * Arguments may be null in onCommand, but this command needs them, so a null Bundle is
     * rejected by Assertions.throwIfNull.
     */
    private void scheduleSleep(@NonNull Bundle arguments) {
        Assertions.throwIfNull(arguments);
        Date date = (Date) arguments.getSerializable(FIELD_DATE);
        // A Bundle that lacks the date, or holds null under FIELD_DATE, ends in
        // NoRequiredParameters, and the timer is left as it was.
        if (date == null) {
            throw new NoRequiredParameters(SCHEDULE_SLEEP);
        }

        mSleepTimer.scheduleSleep(date);
    }

    /**
     * The reply can only go back through a receiver, so calling GET_SLEEP_TIME without one is
     * rejected.
     */
    private void getSleepTimeSleep(@NonNull ResultReceiver cb) {
        Assertions.throwIfNull(cb);
        Bundle arguments = new Bundle();
        // Whatever getSleepTime returns is stored, and SleepTimer treats a missing date as an
        // empty result.
        arguments.putSerializable(FIELD_DATE, mSleepTimer.getSleepTime());
        cb.send(0, arguments);
    }
}
