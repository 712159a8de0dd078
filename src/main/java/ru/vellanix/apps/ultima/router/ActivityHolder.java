/*
 * Gives routing code a way to reach the current activity across configuration changes. It attaches
 * a retained fragment with no UI to the activity under a fixed tag. Later it asks that fragment
 * for its activity, which after recreation is the new instance. A static weak map from activity to
 * fragment lets repeated holders for the same activity share one fragment without a
 * fragment-manager lookup.
 */
package ru.vellanix.apps.ultima.router;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import ru.vellanix.core.util.Assertions;

final class ActivityHolder {
    /**
     * The fixed tag lets a recreated activity find the retained fragment again instead of adding a
     * second one.
     */
    private static final String FRAGMENT_TAG = ActivityHolder.class.getCanonicalName() + ".retainFragment";

    /**
     * Keys and values are both weak, so the cache keeps neither the activity nor the fragment
     * alive.
     */
    private static final Map<FragmentActivity, WeakReference<Fragment>> CACHE = new WeakHashMap<>();

    private final Fragment mFragment;

    public ActivityHolder(@NonNull FragmentActivity activity) {
        Assertions.throwIfNull(activity);
        Fragment retainFragment;
        synchronized (CACHE) {
            WeakReference<Fragment> retainFragmentRef = CACHE.get(activity);
            retainFragment = (retainFragmentRef == null) ? null : retainFragmentRef.get();
            // A missing entry and a collected fragment both lead to looking up or creating the
            // fragment again.
            if (retainFragment == null) {
                retainFragment = getFragment(activity);
                retainFragmentRef = new WeakReference<>(retainFragment);
                CACHE.put(activity, retainFragmentRef);
            }
        }

        mFragment = retainFragment;
    }

    @NonNull
    private static Fragment getFragment(@NonNull FragmentActivity activity) {
        Assertions.throwIfNull(activity);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new Fragment();
            // Retaining the instance keeps this fragment across activity recreation, so
            // getActivity follows the new activity.
            fragment.setRetainInstance(true);
            // The commit is asynchronous, so findFragmentByTag returns null until it runs; in the
            // meantime the cache answers repeat calls. Allowing state loss lets the add go through
            // even after the state has been saved.
            fragmentManager
                    .beginTransaction()
                    .add(fragment, FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }

        return fragment;
    }

    @Nullable
    public FragmentActivity getActivity() {
        // Null while the fragment is not attached, for example before the add transaction has run.
        return mFragment.getActivity();
    }
}
