/*
 * Extends the decor path, not the status bar path, with the app's windowLightNavigationBar
 * attribute. This runs after the whole inherited chain, including the translucency check, and an
 * absent attribute clears the light navigation flag.
 */
package ru.vellanix.apps.ultima.utils.decor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.utils.resource.AppCompatTypedArray;
import ru.vellanix.apps.ultima.utils.resource.TypedArrayCompat;

@TargetApi(Build.VERSION_CODES.O)
@SuppressLint("ResourceType")
class DecorCompatOreo extends DecorCompatMarshmallow {

    /**
     * Uses the app's own attribute from R.attr, not a platform attribute.
     */
    private final static int[] ATTR_WINDOW_LIGHT_NAVIGATION_BAR = {R.attr.windowLightNavigationBar};

    @Override
    void applyDecorAttributes(@NonNull Window window, @NonNull Context context) {
        super.applyDecorAttributes(window, context);
        AppCompatTypedArray ta = TypedArrayCompat.obtainStyledAttributes(context, ATTR_WINDOW_LIGHT_NAVIGATION_BAR);
        boolean windowLightNavigationBar = ta.getBoolean(0, false);
        ta.recycle();

        View decorView = window.getDecorView();
        // Re-reads the flags after super, so the layout flags written by the inherited chain are
        // kept.
        int option = decorView.getSystemUiVisibility();
        if (windowLightNavigationBar) {
            option |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            option &= ~(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        decorView.setSystemUiVisibility(option);
    }
}
