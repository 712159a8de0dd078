/*
 * Chooses one decor implementation by SDK level when the class loads and forwards every static
 * call to it. Each level's class extends the one below and calls super, so a newer device runs its
 * own additions on top of every lower layer. Both entry points read attributes from the context's
 * theme and apply them to a window.
 */
package ru.vellanix.apps.ultima.utils.decor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Window;

import androidx.annotation.NonNull;

public final class DecorCompat {

    /**
     * Thresholds are 26, 23, 21 and 19. For example, API 22 gets the Lollipop class, and API 18
     * gets the base class.
     */
    private static DecorCompatBase IMPL;
    static {
        if (Build.VERSION.SDK_INT >= 26) {
            IMPL = new DecorCompatOreo();
        } else if (Build.VERSION.SDK_INT >= 23) {
            IMPL = new DecorCompatMarshmallow();
        } else if (Build.VERSION.SDK_INT >= 21) {
            IMPL = new DecorCompatLollipop();
        } else if (Build.VERSION.SDK_INT >= 19) {
            IMPL = new DecorCompatKitkat();
        } else {
            IMPL = new DecorCompatBase();
        }
    }

    /**
     * Throws, because the class only forwards static calls.
     */
    private DecorCompat() {
        throw new RuntimeException();
    }

    public static void applyDecorAttributes(@NonNull Activity activity) {
        IMPL.applyDecorAttributes(activity);
    }

    public static void applyDecorAttributes(@NonNull Window w, @NonNull Context context) {
        IMPL.applyDecorAttributes(w, context);
    }

    public static void applyStatusBarAttributes(@NonNull Activity activity) {
        IMPL.applyStatusBarAttributes(activity);
    }

    public static void applyStatusBarAttributes(@NonNull Window w, @NonNull Context context) {
        IMPL.applyStatusBarAttributes(w, context);
    }
}
