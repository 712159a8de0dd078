package ru.vellanix.apps.ultima.screen.player.colorscheme;

import androidx.annotation.NonNull;

/**
 * The colours used while there is no art to take them from.
 */
public interface ColorSchemeFactory {
    /**
     * The result is used as the starting scheme until art colours are available.
     */
    @NonNull
    ColorScheme createDefault();
}
