/*
 * Applies shared text styling to a TextView. At construction it turns on the anti-alias and
 * subpixel text flags and, when attributes are given, reads a sketch_lineHeight value and turns it
 * into a line-spacing multiplier. setTextAppearance reapplies the same attribute from a style
 * resource. jumpDrawablesToCurrentState skips state animations on the view's drawables and its
 * state list animator.
 */
package ru.vellanix.apps.ultima.utils;

import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.utils.resource.AppCompatTypedArray;
import ru.vellanix.apps.ultima.utils.resource.TypedArrayCompat;

final class TextViewAppearanceHelper {


    private static final int AMOLED_PAINT_FLAGS =
            Paint.ANTI_ALIAS_FLAG
                    | Paint.SUBPIXEL_TEXT_FLAG;

    private final TextView mTextView;

    TextViewAppearanceHelper(@NonNull TextView textView) {
        this(textView, null);
    }

    TextViewAppearanceHelper(@NonNull TextView textView, @Nullable AttributeSet attrs) {
        this(textView, attrs, 0);
    }

    /**
     * defStyleRes is fixed at 0, so only defStyleAttr and the XML attributes can supply the line
     * height.
     */
    TextViewAppearanceHelper(@NonNull TextView textView, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        mTextView = textView;
        setAmoledPaintFlags(mTextView);
        if (attrs != null) {
            AppCompatTypedArray a = TypedArrayCompat.obtainStyledAttributes(mTextView.getContext(), attrs, R.styleable.TextViewAppearanceHelper, defStyleAttr, 0);
            applyAttributes(a);
            a.recycle();
        }
    }

    void setTextAppearance(@NonNull Context context, int sourceId) {
        AppCompatTypedArray a = TypedArrayCompat.obtainStyledAttributes(context, sourceId, R.styleable.TextViewAppearanceHelper);
        applyAttributes(a);
        a.recycle();
    }

    private void applyAttributes(@NonNull AppCompatTypedArray a) {
        // -1 marks "not set": any size of 0 or more, including 0, is applied, while a missing
        // attribute leaves the spacing unchanged.
        int lineHeight = a.getDimensionPixelSize(R.styleable.TextViewAppearanceHelper_sketch_lineHeight, -1);
        if (lineHeight > -1) {
            setSketchLineSpacing(mTextView, lineHeight);
        }
    }

    void jumpDrawablesToCurrentState() {
        // Compound drawables
        final Drawable[] drawables = mTextView.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                Compat.jumpToCurrentState(drawable);
            }
        }
        // Background
        if (mTextView.getBackground() != null) {
            Compat.jumpToCurrentState(mTextView.getBackground());
        }
        // State list animator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // StateListAnimator exists only from API 21, and View.getForeground only from API 23,
            // hence the version checks.
            final StateListAnimator stateListAnimator = mTextView.getStateListAnimator();
            if (stateListAnimator != null) {
                stateListAnimator.jumpToCurrentState();
            }
        }
        // Foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTextView.getForeground() != null) {
            Compat.jumpToCurrentState(mTextView.getForeground());
        }
    }

    /**
     * getFontMetrics(null) returns the font's recommended line spacing, so dividing by it gives
     * the multiplier, with add set to 0. For a lineHeight of 24 px and a spacing of 20 px, the
     * multiplier is 1.2.
     */
    private static void setSketchLineSpacing(@NonNull TextView view, int lineHeight) {
        // Multiplier that scales the font's own line spacing to the requested line height
        view.setLineSpacing(0, lineHeight / view.getPaint().getFontMetrics(null));
    }

    private static void setAmoledPaintFlags(@NonNull TextView view) {
        final int oldPaintFlags = view.getPaintFlags();
        // Writes the flags only when at least one of the two bits is missing, and leaves the other
        // paint flags intact.
        if ((oldPaintFlags & AMOLED_PAINT_FLAGS) != AMOLED_PAINT_FLAGS) {
            view.setPaintFlags(oldPaintFlags | AMOLED_PAINT_FLAGS);
        }
    }
}
