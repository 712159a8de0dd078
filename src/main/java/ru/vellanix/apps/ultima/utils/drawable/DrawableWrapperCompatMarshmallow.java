/*
 * Adds the platform DrawableWrapper, which exists from API 23, on top of the androidx checks of
 * its parents. The platform check runs only when those return null, so an androidx wrapper wins;
 * anything else gives null.
 */
package ru.vellanix.apps.ultima.utils.drawable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@TargetApi(Build.VERSION_CODES.M)
class DrawableWrapperCompatMarshmallow extends DrawableWrapperCompatEclair {

    @SuppressLint("RestrictedApi")
    @Nullable
    @Override
    Drawable unwrap(@NonNull Drawable drawable) {
        Drawable pred = super.unwrap(drawable);
        if(pred == null && drawable instanceof DrawableWrapper) {
            pred = ((DrawableWrapper) drawable).getDrawable();
        }
        return pred;
    }
}
