/*
 * Static tinting and color helpers for player buttons and text; the private constructor throws, so
 * the class is never instantiated.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.vellanix.apps.ultima.utils.Compat;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

public final class TintHelper {

    private TintHelper() {
        throw new Impossibru();
    }

    @NonNull
    public static Drawable getTintableDrawable(@NonNull Context context, @DrawableRes int drawableRes) {
        Assertions.throwIfNull(context);
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // The drawable is wrapped for DrawableCompat tinting and passed through
        // Compat.mutateSafely before the mode is set. SRC_IN keeps the drawable's alpha shape and
        // fills it with the tint color.
        drawable = DrawableCompat.wrap(drawable);
        drawable = Compat.mutateSafely(drawable);
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static int buttonIconColor(@ColorInt int baseColor) {
        // 255 * .54 truncates to alpha 137. The base color's own alpha is replaced, not scaled.
        return ColorUtils.setAlphaComponent(baseColor, (int) (255 * .54));
    }

    public static int buttonBackgroundColor(@ColorInt int baseColor) {
        // Colors with luminance above 0.5 get alpha 51 and darker ones get 31, so white (luminance
        // 1.0) yields 51 and black yields 31.
        return ColorUtils.setAlphaComponent(baseColor, ColorUtils.calculateLuminance(baseColor) > 0.5
                ? 51
                : 31);
    }

    public static int primaryTextColor(@ColorInt int baseColor) {
        // A light base color is returned unchanged. A dark one gets alpha 221, which is 255 * .87
        // truncated.
        return ColorUtils.calculateLuminance(baseColor) > 0.5
                ? baseColor
                : ColorUtils.setAlphaComponent(baseColor, (int) (255 * .87));
    }
}
