/*
 * Supplies the fallback colours ColorizationHelper starts with, building a new ColorScheme from
 * the same two colours on every call.
 */
package ru.vellanix.apps.ultima.screen.player.colorscheme;

import android.graphics.Color;

import androidx.annotation.NonNull;

/**
 * White text on near-black.
 */
public final class UltimaColorSchemeFactory implements ColorSchemeFactory {

    /**
     * Equal channels of 0x21 make a neutral dark grey.
     */
    private static final int BACKGROUND_COLOR = Color.rgb(0x21, 0x21, 0x21);

    @NonNull
    @Override
    public ColorScheme createDefault() {
        return new ColorScheme(BACKGROUND_COLOR, Color.WHITE);
    }
}
