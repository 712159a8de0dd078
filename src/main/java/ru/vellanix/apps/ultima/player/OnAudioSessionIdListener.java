package ru.vellanix.apps.ultima.player;

/**
 * Told the id of the audio session the player plays into, for effects and visualisers.
 */
interface OnAudioSessionIdListener {
    /**
     * Package-private, so only the player package can implement or call it.
     */
    void onAudioSessionId(int audioSessionId);
}
