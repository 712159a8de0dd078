/*
 * Wraps one TypedArray obtained up front for the whole styleable array, so each getter passes its
 * index straight through and reads a value resolved at construction. The caller owns that
 * TypedArray through this object and must end with recycle.
 */
package ru.vellanix.apps.ultima.utils.resource;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;

final class AppCompatTypedArrayMarshmallow implements AppCompatTypedArray {

    private final TypedArray mArray;

    AppCompatTypedArrayMarshmallow(@NonNull Context context, @Nullable AttributeSet attributeSet,
                                   @NonNull @StyleableRes int[] attributes,
                                   @AttrRes int defStyleAttr, @StyleRes  int defStyleRes) {
        // Resolves all attributes in one call; the default style attribute and resource fill
        // values missing from attributeSet, and a null attributeSet leaves only theme and default
        // styles.
        mArray = context.obtainStyledAttributes(attributeSet, attributes, defStyleAttr, defStyleRes);
    }

    @Override
    @Nullable
    public Drawable getDrawable(@StyleableRes int index) {
        return mArray.getDrawable(index);
    }

    @Override
    @Nullable
    public ColorStateList getColorStateList(@StyleableRes int index) {
        return mArray.getColorStateList(index);
    }

    @Override
    public int getColor(@StyleableRes int index, int defValue) {
        // The index is the position in attributes, for example 0 for its first entry, not an
        // attribute id.
        return mArray.getColor(index, defValue);
    }

    @Override
    public boolean getBoolean(@StyleableRes int index, boolean defValue) {
        return mArray.getBoolean(index, defValue);
    }

    @Override
    public float getDimension(@StyleableRes int index, float defValue) {
        return mArray.getDimension(index, defValue);
    }

    @Override
    public int getDimensionPixelSize(@StyleableRes int index, int defValue) {
        return mArray.getDimensionPixelSize(index, defValue);
    }

    @Override
    public int getResourceId(@StyleableRes int index, int defValue) {
        return mArray.getResourceId(index, defValue);
    }

    @Override
    @Nullable
    public String getString(@StyleableRes int index) {
        return mArray.getString(index);
    }

    @Override
    public void recycle() {
        // Returns the array to the platform; the platform TypedArray rejects reads after this, so
        // no getter may follow.
        mArray.recycle();
    }

}
