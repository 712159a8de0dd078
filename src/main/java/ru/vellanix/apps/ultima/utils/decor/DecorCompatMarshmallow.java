/*
 * After the inherited status bar handling and color, sets or clears the light status bar flag from
 * the platform windowLightStatusBar attribute. An absent attribute reads as false, which clears
 * the flag.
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

@TargetApi(Build.VERSION_CODES.M)
@SuppressLint("ResourceType")
class DecorCompatMarshmallow extends DecorCompatLollipop {

    private final static int[] ATTR_WINDOW_LIGHT_STATUS_BAR = new int[] {android.R.attr.windowLightStatusBar};

    @Override
    void applyStatusBarAttributes(@NonNull Window window, @NonNull Context context) {
        super.applyStatusBarAttributes(window, context);
        AppCompatTypedArray ta = TypedArrayCompat.obtainStyledAttributes(context, ATTR_WINDOW_LIGHT_STATUS_BAR);
        boolean windowLightStatusBar = ta.getBoolean(0, false);
        ta.recycle();

        View decorView = window.getDecorView();
        // Flags are re-read after super, so the bits it wrote are kept.
        int option = decorView.getSystemUiVisibility();
        if (windowLightStatusBar) {
            option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            option &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        decorView.setSystemUiVisibility(option);
    }
}
