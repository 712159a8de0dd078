/*
 * Implements the app's navigation actions by starting activities from whichever activity the
 * router is bound to. Each router reaches its activity through an ActivityHolder, so calls go to
 * the live activity even after recreation. getInstance caches one router per activity in a weak
 * map. Screen switches are sent as fragment intents to PlayerActivity, whose ScreenSwitcher
 * handles them.
 */
package ru.vellanix.apps.ultima.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.screen.PlayerActivity;
import ru.vellanix.apps.ultima.screen.actionswithsong.ActionsWithSongIntentFactory;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.Parameters;
import ru.vellanix.core.util.Assertions;

@MainThread
public final class UltimaMainRouter implements MainRouter {
    /**
     * The values are weak too, so a router that no caller holds can be collected and is rebuilt by
     * the next getInstance.
     */
    private static final Map<FragmentActivity, WeakReference<MainRouter>> CACHE = new WeakHashMap<>();

    private ActivityHolder mActivityHolder;

    private UltimaMainRouter(@NonNull FragmentActivity activity) {
        mActivityHolder = new ActivityHolder(activity);
    }

    @Nullable
    private FragmentActivity getActivity() {
        FragmentActivity activity = mActivityHolder.getActivity();
        // Returns a live activity, or throws IllegalStateException when the activity is gone or
        // finishing.
        if (activity == null || activity.isFinishing()) {
            throw new IllegalStateException("You must call router's methods when activity is alive");
        }

        return activity;
    }

    @Override
    public void openActionsWithSong(@Nullable String artist, @Nullable String song, @Nullable String url) {
        // Reference comparison: this throws only when artist and song are both null, and a url
        // alone is not enough.
        if (artist == song && artist == null) {
            throw new IllegalArgumentException("artist or song name must be non null");
        }

        Context context = getActivity();
        context.startActivity(new ActionsWithSongIntentFactory(context).createIntent(artist, song, url));
    }

    @Override
    public void openShare(@NonNull String text) {
        Context context = getActivity();
        // Wraps the plain-text send intent in a chooser titled with share_title, so the user picks
        // the target app.
        context.startActivity(Intent.createChooser(Utils.getSendPlainTextIntent(text), context.getString(R.string.share_title)));
    }

    @Override
    public void openFavourites() {
        // Favourites opens on top of the current stack, without resetting the root.
        openPlayerActivityWithFragment(FragmentType.FAVOURITES, null, false);
    }

    private void openPlayerActivityWithFragment(@NonNull FragmentType fragmentType, @Nullable Parameters params, boolean finishCaller) {
        Activity activity = getActivity();
        // finishCaller maps to FLAG_REPLACE_ROOT, so the player's stack is reset to the requested
        // screen.
        int flags = finishCaller ? ScreenSwitcher.FLAG_REPLACE_ROOT : 0;
        Intent intent = ScreenSwitcher.createFragmentIntent(activity, PlayerActivity.class, fragmentType, flags);
        if (params != null) {
            params.toIntent(intent);
        }

        activity.startActivity(intent);
        // The task's activities are finished only when the caller is not PlayerActivity, so a
        // PlayerActivity caller is left running.
        if (finishCaller && activity.getClass() != PlayerActivity.class) {
            activity.finishAffinity();
        }
    }

    @NonNull
    public static MainRouter getInstance(@NonNull FragmentActivity activity) {
        Assertions.throwIfNull(activity);
        // When the cached reference has been cleared, a new router replaces it.
        WeakReference<MainRouter> routerRef = CACHE.get(activity);
        MainRouter router = (routerRef == null) ? null : routerRef.get();
        if (router == null) {
            router = new UltimaMainRouter(activity);
            CACHE.put(activity, new WeakReference<>(router));
        }

        return router;
    }
}
