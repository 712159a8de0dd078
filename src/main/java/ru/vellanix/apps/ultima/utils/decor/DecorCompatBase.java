/*
 * Reads layoutHideStatus and layoutHideNavigation from the context's theme and turns them into
 * layout flags in the decor view's system UI visibility. Flags whose attribute is false are
 * cleared, so a repeat call reflects the current theme. Subclasses extend the two Window overloads
 * and call super first. The final Activity overloads just pass the activity's window with the
 * activity as context.
 */
package ru.vellanix.apps.ultima.utils.decor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.utils.resource.AppCompatTypedArray;
import ru.vellanix.apps.ultima.utils.resource.TypedArrayCompat;

@SuppressLint("ResourceType")
class DecorCompatBase {

    private final static int[] ATTR_LAYOUT_HIDE_STATUS = new int[] {R.attr.layoutHideStatus};
    /**
     * Order matters: getBoolean(0) and getBoolean(1) read the attributes in this array order.
     */
    private final static int[] STYLEABLE_APP_DECOR = new int[] {R.attr.layoutHideStatus, R.attr.layoutHideNavigation};

    /**
     * Метод нужен для того, чтобы иметь возможность обрабатывать аттрибуты :
     *  - layoutHideStatus
     *  - layoutHideNavigation
     */
    final void applyDecorAttributes(@NonNull Activity activity) {
        applyDecorAttributes(activity.getWindow(), activity);
    }

    @CallSuper
    void applyDecorAttributes(@NonNull Window window, @NonNull Context context) {
        // An attribute that is absent from the theme reads as false.
        AppCompatTypedArray ta = TypedArrayCompat.obtainStyledAttributes(context, STYLEABLE_APP_DECOR);
        boolean layoutHideStatus = ta.getBoolean(0, false);
        boolean layoutHideNavigation = ta.getBoolean(1, false);
        ta.recycle();
        View decorView = window.getDecorView();

        // Starts from the current flags so that bits this method does not manage are kept.
        int option = decorView.getSystemUiVisibility();

        if (layoutHideStatus) {
            option |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            option &= ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (layoutHideNavigation) {
            option |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        } else {
            option &= ~(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        // LAYOUT_STABLE is set when either hide flag is on and cleared only when both are off. For
        // example, status true and navigation false sets FULLSCREEN and STABLE and clears
        // HIDE_NAVIGATION.
        if (layoutHideStatus || layoutHideNavigation) {
            option |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            option &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        decorView.setSystemUiVisibility(option);
    }

    final void applyStatusBarAttributes(@NonNull Activity activity) {
        applyStatusBarAttributes(activity.getWindow(), activity);
    }

    /**
     * Touches only the status bar layout flag. The navigation and stable bits are left as they
     * are.
     */
    @CallSuper
    void applyStatusBarAttributes(@NonNull Window window, @NonNull Context context) {
        AppCompatTypedArray ta = TypedArrayCompat.obtainStyledAttributes(context, ATTR_LAYOUT_HIDE_STATUS);
        boolean layoutHideStatus = ta.getBoolean(0, false);
        ta.recycle();
        View decorView = window.getDecorView();
        int option = decorView.getSystemUiVisibility();
        if (layoutHideStatus) {
            option |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            option &= ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        decorView.setSystemUiVisibility(option);
    }
}
