/*
 * Read-only access to styled attribute values, indexed by position in the styleable array given
 * when the instance was made, not by attribute id. Getters taking a default return it when the
 * attribute is absent; the others return null then. Finish with recycle.
 */
package ru.vellanix.apps.ultima.utils.resource;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.AnyRes;
import androidx.annotation.ColorInt;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.StyleableRes;

@MainThread
public interface AppCompatTypedArray {

    @Nullable
    Drawable getDrawable(@StyleableRes int index);

    float getDimension(@StyleableRes int index, float defValue);

    int getDimensionPixelSize(@StyleableRes int index, int defValue);

    @AnyRes
    int getResourceId(@StyleableRes int index, int defValue);

    @Nullable
    ColorStateList getColorStateList(@StyleableRes int index);

    @Nullable
    String getString(@StyleableRes int index);

    boolean getBoolean(@StyleableRes int index, boolean defValue);

    @ColorInt
    int getColor(@StyleableRes int index, @ColorInt int defValue);

    void recycle();

}
