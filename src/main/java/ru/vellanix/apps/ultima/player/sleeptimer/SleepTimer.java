/*
 * Client side of the sleep timer. It sends commands through a MediaControllerCompat via
 * PlayerCommandRouter, using the command names and date key defined by
 * SleepTimerCommandInterperter, which carries them out on the player side. Scheduling and
 * unscheduling send nothing back. Reading the sleep time wraps a request in a Maybe that succeeds
 * with the date, or completes empty when the reply holds no date.
 */
package ru.vellanix.apps.ultima.player.sleeptimer;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;

import java.util.Date;

import ru.vellanix.apps.ultima.player.PlayerCommandRouter;
import ru.vellanix.core.util.Assertions;

public final class SleepTimer {

    private final MediaControllerCompat mMediaController;

    public SleepTimer(@NonNull MediaControllerCompat mc) {
        Assertions.throwIfNull(mc);
        mMediaController = mc;
    }

    public void scheduleSleep(@NonNull Date date) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(SleepTimerCommandInterperter.FIELD_DATE, date);
        PlayerCommandRouter.sendCommand(mMediaController, "SleepTimer",
                SleepTimerCommandInterperter.SCHEDULE_SLEEP, arguments, null);
    }

    public void unscheduleSleep() {
        PlayerCommandRouter.sendCommand(mMediaController, "SleepTimer",
                SleepTimerCommandInterperter.UNSCHEDULE_SLEEP, null, null);
    }

    /**
     * The Maybe is cold: nothing is sent until it is subscribed to, and each subscription sends
     * its own request.
     */
    public Maybe<Date> getSleepTime() {
        return Maybe.create(emitter -> {
            ResultReceiver cb = new SleepTimeResultReceiver(emitter);
            PlayerCommandRouter.sendCommand(mMediaController, "SleepTimer",
                    SleepTimerCommandInterperter.GET_SLEEP_TIME, null, cb);
        });

    }

    private static class SleepTimeResultReceiver extends ResultReceiver {

        private final MaybeEmitter<Date> mDateEmitter;

        public SleepTimeResultReceiver(@NonNull MaybeEmitter<Date> emitter) {
            // With a null Handler, onReceiveResult runs on whatever thread delivers the result,
            // not on a chosen looper.
            super(null);
            Assertions.throwIfNull(emitter);
            mDateEmitter = emitter;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The result code is ignored; only the date stored under FIELD_DATE matters.
            Date date = (Date) resultData.getSerializable(SleepTimerCommandInterperter.FIELD_DATE);

            // If the subscriber was disposed before the reply arrived, the result is dropped
            // instead of being emitted to a finished emitter.
            if (mDateEmitter.isDisposed()) {
                return; // Too late
            }

            if (date != null) {
                mDateEmitter.onSuccess(date);
            } else {
                mDateEmitter.onComplete();
            }
        }
    }

}
