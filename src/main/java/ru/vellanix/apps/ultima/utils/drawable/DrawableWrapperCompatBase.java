/*
 * Unwraps an androidx appcompat DrawableWrapper by returning the drawable it holds; any other
 * drawable gives null. Subclasses call this first and add their own checks on top.
 */
package ru.vellanix.apps.ultima.utils.drawable;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.graphics.drawable.DrawableWrapper;

class DrawableWrapperCompatBase {

    @SuppressLint("RestrictedApi")
    @CallSuper
    @Nullable
    Drawable unwrap(@NonNull Drawable drawable) {
        if(drawable instanceof DrawableWrapper) {
            return ((DrawableWrapper) drawable).getWrappedDrawable();
        }
        return null;
    }

}
