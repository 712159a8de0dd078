package ru.vellanix.apps.ultima.utils.drawable;

import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class DrawableWrapperCompat {

    /**
     * Chosen once per process in the static block, so every call shares one implementation
     * matching the running platform.
     */
    private static DrawableWrapperCompatBase IMPL;

    static {
        // API 23 and up also gets the framework DrawableWrapper check; older platforms only check
        // the appcompat wrapper.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IMPL = new DrawableWrapperCompatMarshmallow();
        } else {
            IMPL = new DrawableWrapperCompatEclair();
        }
    }

    /**
     * Unwrap DrawableWrapper.
     * @return non wrapper Drawable if Drawable was wrapped by Wrapper in other case returns null.
     */
    @Nullable
    public static Drawable unwrap(@NonNull Drawable drawable) {
        return IMPL.unwrap(drawable);
    }

}
