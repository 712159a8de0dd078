/*
 * Resolves each attribute on demand: the constructor only stores the lookup inputs, and every
 * getter maps its styleable index to an attribute id, obtains a one-attribute TypedArray through
 * obtainStyledAttribute, reads slot 0 and recycles it at once. No TypedArray is kept between
 * calls, so recycle only raises a flag. Every getter goes through the one static buffer ATTR.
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

import java.util.Arrays;

final class AppCompatTypedArrayJB implements AppCompatTypedArray {

    /**
     * Shared by all instances and overwritten by every lookup, so it holds only the attribute id
     * of the current call.
     */
    private static final int[] ATTR = new int[1];

    private final Context mContext;
    private final AttributeSet mAttributeSet;
    @StyleableRes
    private final int[] mAttributes;
    @AttrRes
    private final int mDefStyleAttr;
    @StyleRes
    private final int mDefStyleRes;
    private boolean mRecycled;

    AppCompatTypedArrayJB(@NonNull Context context, @Nullable AttributeSet attributeSet,
                          @NonNull @StyleableRes int[] attributes,
                          @AttrRes int defStyleAttr, @StyleRes  int defStyleRes) {
        mContext = context;
        mAttributeSet = attributeSet;
        // Copied so that later writes to the caller's array cannot change which attribute id an
        // index maps to.
        mAttributes = Arrays.copyOf(attributes, attributes.length);
        mDefStyleAttr = defStyleAttr;
        mDefStyleRes = defStyleRes;
    }

    @Override
    @Nullable
    public Drawable getDrawable(@StyleableRes int index) {
        // Example: attributes {A, B} and index 1 resolve attribute B alone, read back from slot 0.
        // An index outside the array throws ArrayIndexOutOfBoundsException before anything is
        // obtained.
        TypedArray arr = obtainStyledAttribute(mAttributes[index]);
        try {
            return arr.getDrawable(0);
        } finally {
            // Runs even when the read throws, so each short-lived TypedArray goes back to the
            // platform.
            arr.recycle();
        }
    }

    @Override
    @Nullable
    public ColorStateList getColorStateList(@StyleableRes int index) {
        TypedArray arr = obtainStyledAttribute(mAttributes[index]);
        try {
            return arr.getColorStateList(0);
        } finally {
            arr.recycle();
        }
    }

    @Override
    public boolean getBoolean(@StyleableRes int index, boolean defValue) {
        TypedArray arr = obtainStyledAttribute(mAttributes[index]);
        try {
            return arr.getBoolean(0, defValue);
        } finally {
            arr.recycle();
        }
    }

    @Override
    public float getDimension(@StyleableRes int index, float defValue) {
        TypedArray arr = obtainStyledAttribute(mAttributes[index]);
        try {
            return arr.getDimension(0, defValue);
        } finally {
            arr.recycle();
        }
    }

    @Override
    public int getDimensionPixelSize(@StyleableRes int index, int defValue) {
        TypedArray arr = obtainStyledAttribute(mAttributes[index]);
        try {
            return arr.getDimensionPixelSize(0, defValue);
        } finally {
            arr.recycle();
        }
    }

    @Override
    public int getResourceId(@StyleableRes int index, int defValue) {
        TypedArray arr = obtainStyledAttribute(mAttributes[index]);
        try {
            return arr.getResourceId(0, defValue);
        } finally {
            arr.recycle();
        }
    }

    @Override
    @Nullable
    public String getString(@StyleableRes int index) {
        TypedArray arr = obtainStyledAttribute(mAttributes[index]);
        try {
            return arr.getString(0);
        } finally {
            arr.recycle();
        }
    }

    @Override
    public int getColor(@StyleableRes int index, int defValue) {
        TypedArray arr = obtainStyledAttribute(mAttributes[index]);
        try {
            return arr.getColor(0, defValue);
        } finally {
            arr.recycle();
        }
    }

    @Override
    public void recycle() {
        // Nothing is held to release; the flag is the only state this changes.
        mRecycled = true;
    }

    @NonNull
    private TypedArray obtainStyledAttribute(@AttrRes int attr) {
        // The write must come right before the call, because obtainStyledAttributes reads the
        // buffer during it and the next getter replaces the id.
        ATTR[0] = attr;
        return mContext.obtainStyledAttributes(mAttributeSet, ATTR, mDefStyleAttr, mDefStyleRes);
    }

    private void assertRecycled() {
        // Throws once recycle has set the flag.
        if(mRecycled) {
            throw new RuntimeException("Cannot make calls to a recycled instance!");
        }
    }
}
