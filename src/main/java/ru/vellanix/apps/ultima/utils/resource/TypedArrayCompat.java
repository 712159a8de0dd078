/*
 * Creates an AppCompatTypedArray for a styleable array, picking the implementation by API level.
 * Three overloads fill in a null AttributeSet or zero default style attribute and resource, then
 * call the five-argument form. From API 23 the result holds one TypedArray resolved at once; below
 * it each getter resolves its attribute on demand. Either way the caller must call recycle when
 * finished.
 */
package ru.vellanix.apps.ultima.utils.resource;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;

public final class TypedArrayCompat {

    /**
     * Static-only holder; the throw makes instantiation fail even through reflection.
     */
    private TypedArrayCompat() {
        throw new RuntimeException();
    }

    /**
     * Identical {@link #obtainStyledAttributes(Context, AttributeSet, int[], int, int)}
     * with defStyleAttr and defStyleRes as 0.
     */
    @NonNull
    public static AppCompatTypedArray obtainStyledAttributes(@NonNull Context context,
                                                             @NonNull @StyleableRes int[] attributes) {
        // With no AttributeSet and no default styles, values come only from the context theme.
        return obtainStyledAttributes(context, null, attributes, 0, 0);
    }

    /**
     * Identical {@link #obtainStyledAttributes(Context, AttributeSet, int[], int, int)}
     * with defStyleAttr as 0.
     */
    @NonNull
    public static AppCompatTypedArray obtainStyledAttributes(@NonNull Context context,
                                                             @StyleRes int defStyleRes,
                                                             @NonNull @StyleableRes int[] attributes) {
        // Note the order: defStyleRes comes before the array here, unlike the five-argument form.
        return obtainStyledAttributes(context, null, attributes, 0, defStyleRes);
    }

    /**
     * Identical {@link #obtainStyledAttributes(Context, AttributeSet, int[], int, int)}
     * with defStyleAttr and defStyleRes as 0.
     */
    @NonNull
    public static AppCompatTypedArray obtainStyledAttributes(@NonNull Context context,
                                                             @Nullable AttributeSet attributeSet,
                                                             @NonNull @StyleableRes int[] attributes) {
        return obtainStyledAttributes(context, attributeSet, attributes, 0, 0);
    }

    @NonNull
    public static AppCompatTypedArray obtainStyledAttributes(@NonNull Context context,
                                                             @Nullable AttributeSet attributeSet,
                                                             @NonNull @StyleableRes int[] attributes,
                                                             @AttrRes int defStyleAttr,
                                                             @StyleRes int defStyleRes) {
        // 23 is API M. Example: on API 21 this returns AppCompatTypedArrayJB, whose getters each
        // run their own obtainStyledAttributes call.
        return Build.VERSION.SDK_INT >= 23 ?
                new AppCompatTypedArrayMarshmallow(context, attributeSet, attributes, defStyleAttr, defStyleRes) :
                new AppCompatTypedArrayJB(context, attributeSet, attributes, defStyleAttr, defStyleRes);
    }

}
