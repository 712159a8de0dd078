/*
 * Static Android helpers for process and service checks, share intents, soft-keyboard control, and
 * small value checks. None of them keeps state. Most are single calls. hideKeyboard is the only
 * multi-step path: it picks a window token from the activity window, falling back to the focused
 * view. When the focused view is a SearchView's text field, it clears that SearchView's focus and
 * skips the input method manager.
 */
package ru.vellanix.apps.ultima.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public final class Utils {

    private static final String MIME_TYPE_PLAIN_TEXT = "text/plain";

    /**
     * Throws even when reached by reflection, since every member is static.
     */
    private Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Finds this process's own entry in the running-process list by pid and compares its name with
     * the application's default process name. A process started under another process name gives
     * false. A null list, or no entry with this pid, also gives false.
     */
    public static boolean hasMainProcess(@NonNull Context context) {
        String packageName = context.getApplicationInfo().processName;
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        // getRunningAppProcesses may return null, hence the check before iterating.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.pid == pid) {
                    return Utils.equalsObjects(packageName, processInfo.processName);
                }
            }
        }
        return false;
    }

    /**
     * Integer.MAX_VALUE asks for every reported service. The match is on the fully qualified class
     * name only, so any reported service with that class name counts.
     */
    public static boolean isServiceRunning(@NonNull Context context, @NonNull Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives null when the fragment is not attached to an activity. Otherwise it returns whatever
     * controller is registered on that activity, which may itself be null.
     */
    @Nullable
    public static MediaControllerCompat getSupportMediaController(@NonNull Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        return activity == null ? null : MediaControllerCompat.getMediaController(activity);
    }

    /**
     * Equality that tolerates null: two nulls compare equal, and a null o1 with a non-null o2
     * gives false without calling equals.
     */
    public static boolean equalsObjects(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    /**
     * Uses the simple class name, so Utils.class gives "Utils".
     */
    public static String tag(Class clazz) {
        return clazz.getSimpleName();
    }

    /**
     * The text travels in EXTRA_TEXT, typed as plain text. No target component is set.
     */
    @NonNull
    public static Intent getSendPlainTextIntent(@NonNull String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_PLAIN_TEXT);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    public static void showKeyboard(@NonNull android.widget.EditText editText) {
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not directly made by the user.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(@NonNull Activity activity) {
        // Stays null if the activity has no window, and then only the focused view can supply a
        // token.
        IBinder decorWindowToken = null;
        if (activity.getWindow() != null) {
            decorWindowToken = activity.getWindow().getAttributes().token;
        }
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            // Falls back to the focused view's token only when the window gave none.
            if (decorWindowToken == null) {
                decorWindowToken = currentFocus.getWindowToken();
            }
            // A SearchView's text field is handled by clearing focus on the enclosing SearchView.
            if (currentFocus instanceof SearchView.SearchAutoComplete) {
                SearchView searchView = Utils.findUpSearchView((SearchView.SearchAutoComplete)currentFocus);
                if (searchView != null) {
                    searchView.clearFocus();
                    // Если есть searchView, клавиатуру скрываем через searchView.clearFocus(), без imm.
                    decorWindowToken = null;
                }
            }
        }
        // With no window token and no focused view, nothing is hidden.
        if (decorWindowToken != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(decorWindowToken, 0);
        }
    }

    @Nullable
    private static SearchView findUpSearchView(SearchView.SearchAutoComplete searchAutoComplete) {
        // Walks up the parent chain and returns the first SearchView found, or null on reaching
        // the root.
        ViewParent viewParent = searchAutoComplete.getParent();
        while (viewParent != null) {
            if (viewParent instanceof SearchView) {
                return (SearchView) viewParent;
            }
            viewParent = viewParent.getParent();
        }
        return null;
    }

    /**
     * True only when every bit of flag is set in value. For example, value 0b0110 with flag 0b0100
     * gives true, but with flag 0b0101 gives false. A flag of 0 always gives true.
     */
    public static boolean hasFlag(long value, long flag) {
        return (value & flag) == flag;
    }

    @SafeVarargs
    public static <T> T[] toArray(T ... a) {
        // Returns the varargs array itself. toArray(a, b) gives a two-element T[], and passing an
        // existing array hands back that same array.
        return a;
    }
}
