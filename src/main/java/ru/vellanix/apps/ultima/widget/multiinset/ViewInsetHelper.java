/*
 * Dispatches window insets from a ViewGroup to its children with per-edge masking, then lets the
 * owning view apply them through a delegate to its superclass. The owning view forwards its
 * fitSystemWindows and onApplyWindowInsets calls here. Each child's layout params must implement
 * InsetLayoutParams, whose four flags pick which system window edges survive. Below API 20
 * children are reached by calling View's fitSystemWindows through reflection, looked up once when
 * the class loads; from API 20 each child's onApplyWindowInsets is called directly. In both paths
 * the view applies insets itself only when no child applied or consumed them.
 */
package ru.vellanix.apps.ultima.widget.multiinset;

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

import java.lang.reflect.Method;

/**
 * Helps {@link View View} implements {@link InsetLayoutParams InsetLayoutParams}.
 * Use {@link ViewInsetHelper#onApplyWindowInsets} and {@link ViewInsetHelper#fitSystemWindows} by
 * delegating of it in your view methods.
 */
final class ViewInsetHelper {
    /**
     * Interface to access the superclass' {@link View#fitSystemWindows(Rect) fitSystemWindowsMethod}.
     */
    interface ViewDelegate {
        /**
         * Interface to access the superclass' {@link View#fitSystemWindows(Rect) fitSystemWindowsMethod}.
         *
         * @param insets Insets in own coordinate system.
         * @return True if this view applied the insets, false if they should continue to be propagated further.
         * @see View#fitSystemWindows(Rect)
         */
        boolean superFitSystemWindows(@NonNull Rect insets);
    }

    /**
     * Null when the lookup fails, which turns off the pre-API-20 child dispatch and leaves only
     * the superclass call.
     */
    private static final Method FIT_SYSTEM_WINDOWS = obtainFitSystemWindowsMethod();

    private final View mView;

    private final ViewDelegate mViewDelegate;

    ViewInsetHelper(@NonNull final View view, @NonNull final ViewDelegate viewDelegate) {
        this(view, viewDelegate, null);
    }

    ViewInsetHelper(@NonNull final View view, @NonNull final ViewDelegate viewDelegate,
                    @Nullable AttributeSet attrs) {
        this(view, viewDelegate, attrs, 0);
    }

    ViewInsetHelper(@NonNull final View view, @NonNull final ViewDelegate viewDelegate,
                    @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        this(view, viewDelegate, attrs, defStyleAttr, 0);
    }

    /**
     * Keeps only the view and its superclass delegate; the helper holds no inset state, so each
     * call works only from the insets passed in.
     */
    ViewInsetHelper(@NonNull final View view, @NonNull final ViewDelegate viewDelegate,
                    @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        mView = view;
        mViewDelegate = viewDelegate;
    }

    /**
     * Example below API 20: insets (0, 50, 0, 96) reach a child with bottom disabled as a Rect (0,
     * 50, 0, 0). Results are ORed, so one child returning true is enough to skip the superclass
     * call.
     */
    boolean fitSystemWindows(final Rect insets) {
        boolean result = false;

        // Workaround for API levels below 20 to apply insets
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH
                && FIT_SYSTEM_WINDOWS != null
                && mView instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) mView;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                try {
                    View view = viewGroup.getChildAt(i);
                    // A child whose params are not InsetLayoutParams throws ClassCastException
                    // here, which the catch below handles.
                    InsetLayoutParams layoutParams = (InsetLayoutParams) view.getLayoutParams();

                    Rect childInsets = correctInsets(insets,
                            layoutParams.isLeftInsetEnabled(),
                            layoutParams.isTopInsetEnabled(),
                            layoutParams.isRightInsetEnabled(),
                            layoutParams.isBottomInsetEnabled());
                    result |= (boolean) FIT_SYSTEM_WINDOWS.invoke(viewGroup.getChildAt(i), childInsets);
                } catch (Throwable ignored) {
                    // Any failure, from the cast or the reflective invoke, ends the loop. Later
                    // children get no insets from this pass, while results from earlier children
                    // are kept.
                    break;
                }
            }
        }

        // The superclass sees the unmasked insets, and only when no child reported them applied.
        if (!result) {
            result |= mViewDelegate.superFitSystemWindows(insets);
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    final WindowInsets onApplyWindowInsets(final WindowInsets insets) {
        // Holds the result of the last child that left no insets; it is read only when
        // shouldApplyToView is false.
        WindowInsets lastConsumedInsets = null;
        boolean shouldApplyToView = true;
        if (mView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) mView;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                // There is no catch on this path: a child without InsetLayoutParams makes this
                // cast throw ClassCastException to the caller.
                InsetLayoutParams layoutParams = (InsetLayoutParams) child.getLayoutParams();
                WindowInsets childInsets = child.onApplyWindowInsets(
                        correctInsets(insets, layoutParams.isLeftInsetEnabled(),
                                layoutParams.isTopInsetEnabled(),
                                layoutParams.isRightInsetEnabled(),
                                layoutParams.isBottomInsetEnabled()));
                // A child counts as consuming when nothing remains in what it returns. Later
                // children still receive masks of the original insets, since insets is never
                // reassigned.
                if (!childInsets.hasInsets()) {
                    lastConsumedInsets = childInsets;
                    shouldApplyToView = false;
                }
            }
        }
        if (!shouldApplyToView) {
            // Returns a copy of the last consuming child's result rather than the object that
            // child returned.
            return new WindowInsets(lastConsumedInsets);
        }
        // With no children, or none consuming, the view applies the original insets itself, as
        // View.onApplyWindowInsets does, through the superclass' fitSystemWindows: the view's own
        // onApplyWindowInsets is the override that delegated here.
        final Rect systemWindowInsets = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // A true return means the view applied the system window insets, so they are consumed
        // before returning; otherwise the input passes up unchanged.
        return mViewDelegate.superFitSystemWindows(systemWindowInsets) ? insets.consumeSystemWindowInsets() : insets;
    }

    /**
     * Returns the same instance when all edges are enabled. Otherwise replaceSystemWindowInsets
     * builds new insets with disabled edges set to 0, so (0, 63, 0, 126) with top off becomes (0,
     * 0, 0, 126). Only system window insets change.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @NonNull
    private static WindowInsets correctInsets(@NonNull final WindowInsets insets,
                                              final boolean left, final boolean top,
                                              final boolean right, final boolean bottom) {
        return left && top && right && bottom ? insets : insets.replaceSystemWindowInsets(
                left ? insets.getSystemWindowInsetLeft() : 0,
                top ? insets.getSystemWindowInsetTop() : 0,
                right ? insets.getSystemWindowInsetRight() : 0,
                bottom ? insets.getSystemWindowInsetBottom() : 0);
    }

    /**
     * Always allocates a new Rect, even with every edge enabled, so a child that changes its Rect
     * leaves the caller's insets untouched.
     */
    private static Rect correctInsets(@NonNull final Rect insets,
                                      final boolean left, final boolean top,
                                      final boolean right, final boolean bottom) {
        return new Rect(left ? insets.left : 0,
                top ? insets.top : 0,
                right ? insets.right : 0,
                bottom ? insets.bottom : 0);
    }

    @Nullable
    private static Method obtainFitSystemWindowsMethod() {
        try {
            // getDeclaredMethod on View.class finds View's own protected declaration, and
            // setAccessible allows it to be invoked. Method.invoke still dispatches virtually, so
            // each child's override runs.
            Method method = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            method.setAccessible(true);
            return method;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
