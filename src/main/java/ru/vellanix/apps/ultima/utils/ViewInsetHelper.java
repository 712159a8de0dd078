/*
 * Lets a host view choose which sides of the system window insets it accepts. The host forwards
 * its fitSystemWindows or onApplyWindowInsets call here. The helper zeroes the disallowed sides
 * and hands the result back through Callback to the host's super implementation. Allowed sides
 * come from styled attributes, all true by default, or from setAllowedInsets, which re-requests
 * insets when any side changes. Below API 20, a ViewGroup host also passes the unfiltered insets
 * to each child through a reflective fitSystemWindows call.
 */
package ru.vellanix.apps.ultima.utils;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.view.ViewCompat;

import java.lang.reflect.Method;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.utils.resource.AppCompatTypedArray;
import ru.vellanix.apps.ultima.utils.resource.TypedArrayCompat;

/**
 * Класс позволяет принудительно установить, какие системные инсеты применять при fitSystemWindows.
 */
final class ViewInsetHelper {

    /**
     * Looked up once at class load. If the lookup failed it is null, and the pre-20 child dispatch
     * then returns false.
     */
    private static final Method FIT_SYSTEM_WINDOWS = obtainFitSystemWindowsMethod();
    private final View mView;
    private final Callback mCallback;
    /**
     * All four sides start false, so the constructor's first setAllowedInsets counts as a change
     * whenever any side is true.
     */
    private boolean mLeftInset;
    private boolean mTopInset;
    private boolean mRightInset;
    private boolean mBottomInset;

    ViewInsetHelper(@NonNull View view, @NonNull Callback callback) {
        this(view, callback, null);
    }

    ViewInsetHelper(@NonNull View view, @NonNull Callback callback, @Nullable AttributeSet attrs) {
        this(view, callback, attrs, 0);
    }

    ViewInsetHelper(@NonNull View view, @NonNull Callback callback, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        this(view, callback, attrs, defStyleAttr, 0);
    }

    /**
     * With no attrs all four sides are allowed. Attributes that are missing from the styled set
     * also default to true.
     */
    ViewInsetHelper(@NonNull View view, @NonNull Callback callback, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        mView = view;
        mCallback = callback;
        if (attrs == null) {
            setAllowedInsets(true, true, true, true);
        } else {
            AppCompatTypedArray tr = TypedArrayCompat.obtainStyledAttributes(mView.getContext(), attrs, R.styleable.ViewInsetHelper, defStyleAttr, defStyleRes);
            setAllowedInsets(
                    tr.getBoolean(R.styleable.ViewInsetHelper_applyInsetLeft, true),
                    tr.getBoolean(R.styleable.ViewInsetHelper_applyInsetTop, true),
                    tr.getBoolean(R.styleable.ViewInsetHelper_applyInsetRight, true),
                    tr.getBoolean(R.styleable.ViewInsetHelper_applyInsetBottom, true));
            // Recycled right after the four reads, because nothing else uses the array.
            tr.recycle();
        }
    }

    /**
     * Метод позволяет задать разрешенные к применению инсеты
     */
    void setAllowedInsets(boolean insetLeft, boolean insetTop, boolean insetRight, boolean insetBottom) {
        // Fields are rewritten and insets re-requested only when at least one side differs. A view
        // that does not fit system windows is not asked to reapply.
        if (mLeftInset != insetLeft
                || mTopInset != insetTop
                || mRightInset != insetRight
                || mBottomInset != insetBottom) {
            mLeftInset = insetLeft;
            mTopInset = insetTop;
            mRightInset = insetRight;
            mBottomInset = insetBottom;
            if (ViewCompat.getFitsSystemWindows(mView)) {
                ViewCompat.requestApplyInsets(mView);
            }
        }
    }

    /**
     * The super call gets a filtered copy. For example, insets (0, 48, 0, 96) with bottom
     * disallowed reach super as (0, 48, 0, 0). On API 20+, or for a non-ViewGroup host, false is
     * returned.
     */
    boolean fitSystemWindows(Rect insets) {
        // Передаем в super только разрешенные инсеты
        mCallback.superFitSystemWindows(transformWindowInsets(insets));
        if (Build.VERSION.SDK_INT < 20) {
            // Для версий андроида < 20 делает эмуляцию распространения FSW вниз
            if (mView instanceof ViewGroup) {
                // Children receive the original insets, not the filtered ones, so each child's own
                // helper does its own filtering.
                return dispatchFitSystemWindows((ViewGroup)mView, insets);
            }
        }
        return false;
    }

    // Тут тоже самое, что и выше, но из-за того, что класс WindowInsets создался только в API 20, нужна обертка
    @TargetApi(20)
    WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Передаем в super только разрешенные инсеты
        mCallback.superOnApplyWindowInsets(transformWindowInsets(insets));
        // Returns the original insets rather than the filtered ones, so the caller still sees
        // every side.
        return insets;
    }

    /**
     * Builds a new Rect, so the caller's insets are never modified.
     */
    @NonNull
    private Rect transformWindowInsets(Rect insets) {
        int left = mLeftInset ? insets.left : 0;
        int top = mTopInset ? insets.top : 0;
        int right = mRightInset ? insets.right : 0;
        int bottom = mBottomInset ? insets.bottom : 0;
        return new Rect(left, top, right, bottom);
    }

    /**
     * replaceSystemWindowInsets returns a new WindowInsets. Only the system window insets change;
     * other inset kinds are carried over.
     */
    @TargetApi(20)
    @NonNull
    private WindowInsets transformWindowInsets(WindowInsets insets) {
        int left = mLeftInset ? insets.getSystemWindowInsetLeft() : 0;
        int top = mTopInset ? insets.getSystemWindowInsetTop() : 0;
        int right = mRightInset ? insets.getSystemWindowInsetRight() : 0;
        int bottom = mBottomInset ? insets.getSystemWindowInsetBottom() : 0;
        return insets.replaceSystemWindowInsets(left, top, right, bottom);
    }

    /**
     * ORs the children's results, so true means at least one child reported true. Any Throwable
     * ends the loop and keeps the result gathered so far.
     */
    private static boolean dispatchFitSystemWindows(@NonNull ViewGroup viewGroup, @NonNull Rect insets) {
        if (FIT_SYSTEM_WINDOWS == null) {
            return false;
        }
        boolean result = false;
        try {
            // Each child gets its own Rect copy, because fitSystemWindows may change the rect it
            // receives.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                // Тут .fitSystemWindows уже будет вызван через intercept
                result |= (Boolean) FIT_SYSTEM_WINDOWS.invoke(viewGroup.getChildAt(i), new Rect(insets));
            }
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * fitSystemWindows is protected on View, so setAccessible is needed before invoking it on
     * children. Any failure yields null.
     */
    @Nullable
    private static Method obtainFitSystemWindowsMethod() {
        try {
            Method m = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            m.setAccessible(true);
            return m;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Implemented by the host view so the helper can reach the host's super implementations, which
     * it cannot call itself.
     */
    interface Callback {

        boolean superFitSystemWindows(@NonNull Rect insets);

        @TargetApi(20)
        WindowInsets superOnApplyWindowInsets(@NonNull WindowInsets insets);
    }
}
