/*
 * After the base layer writes the layout flags, reads the platform translucent status and
 * navigation attributes from the theme. It rejects a theme that combines a translucent bar with
 * hiding the layout behind that same bar. The check runs only on the decor path, since the status
 * bar path is not overridden here.
 */
package ru.vellanix.apps.ultima.utils.decor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import ru.vellanix.apps.ultima.utils.resource.AppCompatTypedArray;
import ru.vellanix.apps.ultima.utils.resource.TypedArrayCompat;

@SuppressLint("ResourceType")
@TargetApi(Build.VERSION_CODES.KITKAT)
class DecorCompatKitkat extends DecorCompatBase {

    private final static int[] STYLEABLE_TRANSLUCENT_DECOR = new int[] {android.R.attr.windowTranslucentStatus,
                                                                        android.R.attr.windowTranslucentNavigation};

    @Override
    void applyDecorAttributes(@NonNull Window window, @NonNull Context context) {
        super.applyDecorAttributes(window, context);
        // Both attributes default to false when absent, so a theme without them never fails the
        // check.
        AppCompatTypedArray ta = TypedArrayCompat.obtainStyledAttributes(context, STYLEABLE_TRANSLUCENT_DECOR);
        boolean windowTranslucentStatus = ta.getBoolean(0, false);
        boolean windowTranslucentNavigation = ta.getBoolean(1, false);
        ta.recycle();

        // Flags are read back after super has written them, so they reflect the theme's layoutHide
        // attributes just applied.
        int option = window.getDecorView().getSystemUiVisibility();
        boolean layoutHideStatus = (option & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        boolean layoutHideNavigation = (option & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // For example, a theme with both layoutHideStatus and windowTranslucentStatus true throws
        // here. Only the status pair and the navigation pair are checked against each other.
        if (layoutHideStatus && windowTranslucentStatus) {
            throw new IllegalStateException("Can't set windowTranslucentStatus with layoutHideStatus");
        }
        if (layoutHideNavigation && windowTranslucentNavigation) {
            throw new IllegalStateException("Can't set windowTranslucentNavigation with layoutHideNavigation");
        }
    }
}
