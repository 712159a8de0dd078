package ru.vellanix.apps.ultima.screen.player.colorscheme;

import lombok.Value;

/**
 * The colours a screen takes from its art.
 */
@Value
public class ColorScheme {
    /**
     * Both values are packed ARGB colour ints.
     */
    int backgroundColor;
    int primaryTextColor;
}
