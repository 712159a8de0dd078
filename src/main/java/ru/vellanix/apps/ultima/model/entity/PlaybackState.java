package ru.vellanix.apps.ultima.model.entity;

/**
 * What the screens show of the player: playing, not playing, or failed.
 */
public enum PlaybackState {
    PLAYING,
    NOT_PLAYING,
    /**
     * A failure is a state of its own, kept apart from NOT_PLAYING.
     */
    ERROR
}
