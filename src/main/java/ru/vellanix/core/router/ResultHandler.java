package ru.vellanix.core.router;

import androidx.annotation.NonNull;

import ru.vellanix.core.Parameters;

/**
 * Delivers a result back to whoever started the current screen.
 */
public interface ResultHandler {

    /**
     * Sets result to object instance (i.e. to {@link androidx.fragment.app.Fragment}).
     *
     * @param result
     *          Instance of {@link Parameters}
     */
    void setResult(@NonNull final Parameters result);
}
