/*
 * Source of media controller updates, wrapped so that the absence of a controller can be emitted
 * too.
 */
package ru.vellanix.apps.ultima.providers.mediacontroller;

import androidx.annotation.NonNull;

import io.reactivex.Flowable;

public interface MediaControllerProvider {
    @NonNull
    Flowable<MediaControllerHolder> mediaController();
}
