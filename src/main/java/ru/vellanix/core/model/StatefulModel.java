package ru.vellanix.core.model;

import androidx.annotation.Nullable;

/**
 * Model with saved state.
 *
 * @see ModelState
 *
 * @param <T> Model state type.
 */
public interface StatefulModel<T extends ModelState> {
    /**
     * Invoke when the model is created or restored.
     *
     * @param state Expected the state to which the model will restore or preset model.
     */
    void onCreate(@Nullable T state);

    /**
     * Invoke when the model state should be saved.
     *
     * @return The state of the model.
     */
    @Nullable
    T onSaveState();
}
