/*
 * Adds the theme's platform statusBarColor on top of the inherited status bar flag handling. If
 * the attribute is absent, the window's color and flags are left unchanged.
 */
package ru.vellanix.apps.ultima.utils.decor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import ru.vellanix.apps.ultima.utils.resource.AppCompatTypedArray;
import ru.vellanix.apps.ultima.utils.resource.TypedArrayCompat;

@SuppressLint("ResourceType")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DecorCompatLollipop extends DecorCompatKitkat {

    private final static int[] ATTR_STATUS_BAR_COLOR = new int[] {android.R.attr.statusBarColor};

    @Override
    void applyStatusBarAttributes(@NonNull Window window, @NonNull Context context) {
        super.applyStatusBarAttributes(window, context);
        AppCompatTypedArray ta = TypedArrayCompat.obtainStyledAttributes(context, ATTR_STATUS_BAR_COLOR);
        // Null when the theme does not define the attribute.
        ColorStateList statusBarColorList = ta.getColorStateList(0);
        if (statusBarColorList != null) {
            // The window must draw system bar backgrounds for setStatusBarColor to take effect.
            // Only the default color of the list is used, not any state-specific colors.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColorList.getDefaultColor());
        }
        ta.recycle();
    }
}
