package ru.vellanix.apps.ultima.widget.multiinset;

/**
 * Layout params of a child that says which sides of the window insets it takes.
 */
public interface InsetLayoutParams {
    boolean isLeftInsetEnabled();

    boolean isTopInsetEnabled();

    boolean isRightInsetEnabled();

    boolean isBottomInsetEnabled();

    /**
     * Sets all four sides in one call.
     */
    void setInsetsEnabled(boolean left, boolean top, boolean right, boolean bottom);
}
