package ru.vellanix.core.model;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Saves and restores a model's state in a Bundle under keys derived from the model's class name,
 * so two models of one class would collide in the same bundle.
 */
public final class StatePersistor {
    private static final String PREFIX = "state_of_";

    private static final String PARCELABLE = "p";
    private static final String SERIALIZABLE = "s";

    /**
     * Save the state to the bundle.
     *
     * @param model  The model from which to save the state.
     * @param bundle The bundle to save state.
     * @throws NullPointerException thrown if model or bundle is null.
     */
    public static <T extends ModelState> void saveState(@NonNull StatefulModel<T> model, @NonNull Bundle bundle) {
        Assertions.throwIfNull(model, bundle);

        final T state = model.onSaveState();
        // Parcelable is checked first, so a state that is both Parcelable and Serializable is
        // stored as Parcelable, matching the lookup order in dispatchCreate.
        if (state instanceof Parcelable) {
            bundle.putParcelable(getKey(PARCELABLE, model), (Parcelable) state);
        } else if (state instanceof Serializable) {
            bundle.putSerializable(getKey(SERIALIZABLE, model), (Serializable) state);
        } else if (state != null) {
            // A null state writes nothing, so dispatchCreate later passes null to onCreate.
            throw new Impossibru("unknown state type");
        }
    }

    /**
     * Invoke {@link StatefulModel#onCreate(ModelState)} with saved state.
     *
     * @param model  The model on which to get the saved state.
     * @param bundle A bundle with the model state.
     * @throws NullPointerException thrown if model is null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ModelState> void dispatchCreate(@NonNull StatefulModel<T> model, @Nullable Bundle bundle) {
        Assertions.throwIfNull(model);

        // A null bundle or a missing key both yield a null state, so onCreate must handle null.
        T state = bundle == null ? null
                : bundle.containsKey(getKey(PARCELABLE, model)) ? (T) bundle.getParcelable(getKey(PARCELABLE, model))
                : (T) bundle.getSerializable(getKey(SERIALIZABLE, model));
        model.onCreate(state);
    }

    private static String getKey(@NonNull String prefix, @NonNull StatefulModel<?> model) {
        // The type tag comes last, e.g. "state_of_" + "a.B" + "p" gives "state_of_a.Bp".
        return PREFIX + model.getClass().getName() + prefix;
    }
}
