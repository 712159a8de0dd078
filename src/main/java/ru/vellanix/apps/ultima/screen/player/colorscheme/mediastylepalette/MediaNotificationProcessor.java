/*
 * Holds the result of the last getPaletteSync call. The getters return a black background and
 * white text until that call is made, and the bitmap's colours afterwards. Palette generation is
 * synchronous, so the call blocks the thread it runs on.
 */
package ru.vellanix.apps.ultima.screen.player.colorscheme.mediastylepalette;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import ru.vellanix.core.util.Assertions;

/**
 * Colours of a media-style notification from its art: the art's dominant colour as the background, and
 * the swatch that reads best on it as the text colour (white or black when no swatch is readable).
 */
public final class MediaNotificationProcessor {

    /**
     * 4.5:1 is the WCAG minimum contrast for normal text; a swatch below it is never chosen.
     */
    private static final double MIN_TEXT_CONTRAST = 4.5;

    private final Context mContext;
    private int mBackgroundColor = Color.BLACK;
    private int mPrimaryTextColor = Color.WHITE;

    public MediaNotificationProcessor(@NonNull Context context) {
        Assertions.throwIfNull(context);
        mContext = context;
    }

    public void getPaletteSync(@NonNull Bitmap bitmap) {
        Assertions.throwIfNull(bitmap);
        final Palette palette = Palette.from(bitmap).generate();
        final Palette.Swatch dominant = palette.getDominantSwatch();
        mBackgroundColor = dominant == null ? Color.BLACK : dominant.getRgb();
        // Luminance at or below 0.5 counts as dark, which makes white the fallback text colour.
        final boolean darkBackground = ColorUtils.calculateLuminance(mBackgroundColor) <= 0.5;
        mPrimaryTextColor = darkBackground ? Color.WHITE : Color.BLACK;
        // Starting at the minimum means a swatch must reach 4.5 to win, and the fallback colour's
        // own contrast is never compared. With >=, a later swatch of equal contrast replaces an
        // earlier one; for example, contrasts of 3, 6 and 6 pick the third swatch.
        double bestContrast = MIN_TEXT_CONTRAST;
        for (Palette.Swatch swatch : palette.getSwatches()) {
            final double contrast = ColorUtils.calculateContrast(swatch.getRgb(), mBackgroundColor);
            if (contrast >= bestContrast) {
                bestContrast = contrast;
                mPrimaryTextColor = swatch.getRgb();
            }
        }
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getPrimaryTextColor() {
        return mPrimaryTextColor;
    }
}
