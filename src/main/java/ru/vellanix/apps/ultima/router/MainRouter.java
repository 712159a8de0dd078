/*
 * Navigation actions that the app's screens call, added to the base Router contract.
 */
package ru.vellanix.apps.ultima.router;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.vellanix.core.router.Router;

public interface MainRouter extends Router {
    void openActionsWithSong(@Nullable String artist, @Nullable String song, @Nullable String url);
    void openShare(@NonNull String text);
    void openFavourites();
}
