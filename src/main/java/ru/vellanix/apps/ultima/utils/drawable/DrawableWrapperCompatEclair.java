/*
 * Keeps the base result and, only when that is null and the drawable is an androidx appcompat
 * DrawableWrapper, asks it again for its wrapped drawable; other drawables still give null.
 */
package ru.vellanix.apps.ultima.utils.drawable;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.graphics.drawable.DrawableWrapper;

class DrawableWrapperCompatEclair extends DrawableWrapperCompatBase {

    @SuppressLint("RestrictedApi")
    @Nullable
    @Override
    Drawable unwrap(@NonNull Drawable drawable) {
        Drawable pred = super.unwrap(drawable);
        if(pred == null && drawable instanceof DrawableWrapper) {
            pred = ((DrawableWrapper) drawable).getWrappedDrawable();
        }
        return pred;
    }
}
