/*
 * Republishes the activity-wide media controller stream to one fragment, bounded by that
 * fragment's lifecycle. The constructor registers the provider as an observer of the fragment's
 * lifecycle. Each ON_START drops any earlier subscription and subscribes to the MediaBrowserHelper
 * of the fragment's activity, and ON_DESTROY drops it. Updates are stored in a BehaviorRelay, so a
 * later subscriber to mediaController() gets the latest holder at once.
 */
package ru.vellanix.apps.ultima.providers.mediacontroller;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.Assertions;

public final class FragmentMediaControllerProvider implements MediaControllerProvider, LifecycleObserver {

    /**
     * The fragment is held weakly so that the provider does not keep a destroyed fragment in
     * memory.
     */
    private final WeakReference<Fragment> mFragmentRef;
    private final BehaviorRelay<MediaControllerHolder> mRelay = BehaviorRelay.create();

    private Disposable mDisposable;

    public FragmentMediaControllerProvider(@NonNull Fragment fragment) {
        Assertions.throwIfNull(fragment);
        mFragmentRef = new WeakReference<>(fragment);
        fragment.getLifecycle().addObserver(this);
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onFragmentStart() {
        // Disposing first keeps at most one live subscription when ON_START fires again after a
        // stop.
        unsubscribeMediaController();
        Fragment fragment = mFragmentRef.get();
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                // If the fragment has been collected or has no activity, nothing is subscribed and
                // the relay keeps its last value.
                mDisposable = MediaBrowserHelper.getInstance(activity)
                        .mediaController()
                        .subscribe(this::onMediaControllerUpdated, SafeLog::log);
            }
        }
    }

    private void onMediaControllerUpdated(@NonNull MediaControllerHolder mediaControllerHolder) {
        Assertions.throwIfNull(mediaControllerHolder);
        // The comparison is by reference, not equals, so any new holder object is republished even
        // if it wraps the same controller. Only the exact same instance is skipped.
        if (mRelay.getValue() != mediaControllerHolder) {
            mRelay.accept(mediaControllerHolder);
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onFragmentDestroy() {
        unsubscribeMediaController();
    }

    private void unsubscribeMediaController() {
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        mDisposable = null;
    }

    @NonNull
    @Override
    public Flowable<MediaControllerHolder> mediaController() {
        // LATEST keeps only the newest holder for a slow consumer, because older controller states
        // are superseded.
        return mRelay.toFlowable(BackpressureStrategy.LATEST);
    }
}
