package ru.vellanix.core.presenter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gives access to the presenter attached to a view.
 */
public interface PresenterHolder<P extends BasePresenter> {

    /**
     * Returns {@link BasePresenter}
     */
    @Nullable
    P getPresenter();

    /**
     * Set presenter implementation
     *
     * @param presenter
     *          {@link BasePresenter}
     */
    void setPresenter(@NonNull final P presenter);
}
