/*
 * Receives the media controller once the connection to the media service has succeeded.
 */
package ru.vellanix.apps.ultima.player;

import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;

public interface MediaServiceConnectionCallback {
    /**
     * Вызывается после успешного подключения к службе.
     */
    void dispatchMediaServiceConnected(@NonNull MediaControllerCompat mediaController);
}
