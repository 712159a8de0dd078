/*
 * Frame layout that hands system-window inset handling to a ViewInsetHelper; setAllowedInsets
 * passes per-side flags on to that helper. Both inset entry points are final and forward to the
 * helper. The callback gives the helper the FrameLayout implementations, which it could not reach
 * by calling this view's own methods, since those route straight back to it.
 */
package ru.vellanix.apps.ultima.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class InsetFrameLayout extends FrameLayout {

    private final ViewInsetHelper mInsetHelper;

    /**
     * Field initializers run after super() returns, so this callback is already set when each
     * constructor hands it to the helper.
     */
    private final ViewInsetHelper.Callback mInsetCallback = new ViewInsetHelper.Callback() {

        @Override
        public boolean superFitSystemWindows(@NonNull Rect insets) {
            return InsetFrameLayout.super.fitSystemWindows(insets);
        }

        @TargetApi(20)
        @Override
        public WindowInsets superOnApplyWindowInsets(@NonNull WindowInsets insets) {
            return InsetFrameLayout.super.onApplyWindowInsets(insets);
        }
    };

    public InsetFrameLayout(@NonNull Context context) {
        super(context);
        mInsetHelper = new ViewInsetHelper(this, mInsetCallback);
    }

    public InsetFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mInsetHelper = new ViewInsetHelper(this, mInsetCallback, attrs);
    }

    public InsetFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInsetHelper = new ViewInsetHelper(this, mInsetCallback, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public InsetFrameLayout(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mInsetHelper = new ViewInsetHelper(this, mInsetCallback, attrs, defStyleAttr, defStyleRes);
    }

    public final void setAllowedInsets(boolean left, boolean top, boolean right, boolean bottom) {
        mInsetHelper.setAllowedInsets(left, top, right, bottom);
    }

    /**
     * Final so that subclasses cannot skip the helper's handling.
     */
    @Override
    protected final boolean fitSystemWindows(Rect insets) {
        return mInsetHelper.fitSystemWindows(insets);
    }

    /**
     * TargetApi 20 because WindowInsets exists only from API 20 on.
     */
    @TargetApi(20)
    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return mInsetHelper.onApplyWindowInsets(insets);
    }
}
