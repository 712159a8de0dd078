/*
 * A ConstraintLayout whose children each choose, per edge, whether window insets reach them. Both
 * inset entry points are final and hand off to a ViewInsetHelper. The helper reads four boolean
 * flags from each child's LayoutParams and passes masked insets down. The superclass'
 * fitSystemWindows is handed to the helper as a method reference, so the layout can still apply
 * insets to itself. The generate and check overrides keep every child on this layout's
 * LayoutParams, which the helper casts without checking; the flags come from the applyInset XML
 * attributes or default to true.
 */
package ru.vellanix.apps.ultima.widget.multiinset;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.utils.resource.AppCompatTypedArray;
import ru.vellanix.apps.ultima.utils.resource.TypedArrayCompat;

public final class MultiInsetConstraintLayout extends ConstraintLayout {
    private final ViewInsetHelper mInsetHelper;

    public MultiInsetConstraintLayout(Context context) {
        super(context);
        // super::fitSystemWindows binds the ConstraintLayout implementation, so the helper's
        // fallback cannot re-enter the final override below.
        mInsetHelper = new ViewInsetHelper(this, super::fitSystemWindows);
    }

    public MultiInsetConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInsetHelper = new ViewInsetHelper(this, super::fitSystemWindows, attrs);
    }

    public MultiInsetConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInsetHelper = new ViewInsetHelper(this, super::fitSystemWindows, attrs, defStyleAttr);
    }

    /**
     * The helper's child dispatch runs only below API 20; otherwise this goes straight to the
     * superclass implementation.
     */
    @Override
    protected final boolean fitSystemWindows(Rect insets) {
        return mInsetHelper.fitSystemWindows(insets);
    }

    /**
     * Children receive insets with disabled edges zeroed. If any child returns insets with nothing
     * left, a copy of that result is returned and the layout skips applying insets to itself.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return mInsetHelper.onApplyWindowInsets(insets);
    }

    @Override
    public MultiInsetConstraintLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected MultiInsetConstraintLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Because the argument is typed ViewGroup.LayoutParams, the call resolves to the
     * ViewGroup.LayoutParams constructor, so all four flags start out true.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        // Converted to this layout's params, since checkLayoutParams accepts only that type and the
        // helper casts every child's params to InsetLayoutParams.
        return new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    /**
     * Per-child flags: an edge set false has its system window inset replaced by 0 before the
     * child sees it, and all true passes the insets unchanged.
     */
    public static class LayoutParams extends ConstraintLayout.LayoutParams implements InsetLayoutParams {
        private boolean mLeftInsetEnabled = true;

        private boolean mTopInsetEnabled = true;

        private boolean mRightInsetEnabled = true;

        private boolean mBottomInsetEnabled = true;

        public LayoutParams(final int width, final int height) {
            super(width, height);
        }

        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);

            // With null attrs no styled attributes are read, and every edge stays enabled.
            if (attrs != null) {
                final AppCompatTypedArray a = TypedArrayCompat.obtainStyledAttributes(c, attrs,
                        R.styleable.MultiInsetConstraintLayout);
                setInsetsEnabled(
                        a.getBoolean(R.styleable.MultiInsetConstraintLayout_applyInsetLeft, true),
                        a.getBoolean(R.styleable.MultiInsetConstraintLayout_applyInsetTop, true),
                        a.getBoolean(R.styleable.MultiInsetConstraintLayout_applyInsetRight, true),
                        a.getBoolean(R.styleable.MultiInsetConstraintLayout_applyInsetBottom, true));
                a.recycle();
            }
        }

        public LayoutParams(final ViewGroup.LayoutParams p) {
            super(p);
        }

        /**
         * Copies the base constraints and all four flags, so the copy keeps the source's inset
         * choices.
         */
        public LayoutParams(final LayoutParams source) {
            super(source);
            setInsetsEnabled(source.isLeftInsetEnabled(), source.isTopInsetEnabled(),
                    source.mRightInsetEnabled, source.mBottomInsetEnabled);
        }

        @Override
        public boolean isLeftInsetEnabled() {
            return mLeftInsetEnabled;
        }

        @Override
        public boolean isTopInsetEnabled() {
            return mTopInsetEnabled;
        }

        @Override
        public boolean isRightInsetEnabled() {
            return mRightInsetEnabled;
        }

        @Override
        public boolean isBottomInsetEnabled() {
            return mBottomInsetEnabled;
        }

        @Override
        public void setInsetsEnabled(boolean left, boolean top, boolean right, boolean bottom) {
            mLeftInsetEnabled = left;
            mTopInsetEnabled = top;
            mRightInsetEnabled = right;
            mBottomInsetEnabled = bottom;
        }
    }
}
