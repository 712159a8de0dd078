/*
 * Lowers a Playable's volume to zero in steps every 100 ms over roughly the given duration, then
 * calls an optional action. The steps come from an RxJava interval, and each value is applied on
 * the Android main thread. cancel disposes the subscription, which stops the fade at its current
 * volume without running the action.
 */
package ru.vellanix.apps.ultima.player;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.function.Action;

final class VolumeFadeoutHelper {

    private static final float MIN_VOLUME = 0;
    private static final int STEP_MS = 100;

    private Disposable mDisposable;

    private final PlaybackManager.Playable mPlayable;

    public VolumeFadeoutHelper(PlaybackManager.Playable playable) {
        mPlayable = playable;
    }

    @MainThread
    void fadeout(int durationMs, @Nullable Action completeAction) {
        final float fromVolume = mPlayable.getVolume();
        // Example: volume 1.0 and 15000 ms give 151 steps of about 0.0066, so the value reaches
        // zero at tick 151, about 15.2 s after the start; 0 ms gives a single step equal to the
        // whole volume.
        final float step = fromVolume / (durationMs / STEP_MS + 1);
        // takeUntil lets the first value at or below MIN_VOLUME through, and the following clamp
        // turns it into MIN_VOLUME; a fadeout from zero volume ends at its first tick.
        mDisposable = Observable.interval(STEP_MS, TimeUnit.MILLISECONDS)
                .map(t -> fromVolume - (step * t))
                .takeUntil(nx -> nx <= MIN_VOLUME)
                .map(nx -> Math.max(nx, MIN_VOLUME))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        mPlayable::setVolume,
                        SafeLog::log,
                        () -> {
                            cancel();
                            mPlayable.setVolume(MIN_VOLUME);
                            if (completeAction != null) {
                                completeAction.run();
                            }
                        }
                );
    }

    @MainThread
    void cancel() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }
}
