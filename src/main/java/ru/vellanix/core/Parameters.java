package ru.vellanix.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base class for creating objects with startup parameters.
 */
public abstract class Parameters implements Parcelable {
    /**
     * All parameters share this one key, so a bundle or intent holds at most one Parameters
     * object; writing a second replaces the first.
     */
    private static final String EXTRA_NAME = "parameters";

    /**
     * Reads parameters from the bundle.
     * The {@link Bundle#getClassLoader()} will be changed by {@code clazz.getClassLoader()}
     *
     * @param bundle A bundle with saved parameters.
     * @param clazz  A class of parameters.
     * @return New object with parameters.
     * @throws NullPointerException thrown if bundle or clazz is null.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends Parameters> T fromBundle(@NonNull Bundle bundle, @NonNull Class<T> clazz) {
        // The class loader must be set before reading; otherwise unparcelling an app-defined class
        // may fail with the default loader.
        bundle.setClassLoader(clazz.getClassLoader());
        // The cast is unchecked: if the stored object is another Parameters subclass, a
        // ClassCastException appears at the caller's assignment, not here. Returns null when the
        // key is absent.
        return (T) bundle.getParcelable(EXTRA_NAME);
    }

    /**
     * Reads parameters from the intent.
     * The {@link Intent#getExtrasClassLoader()} will be changed by {@code clazz.getClassLoader()}
     *
     * @param intent An intent with saved parameters.
     * @param clazz  A class of parameters.
     * @return New object with parameters.
     * @throws NullPointerException thrown if intent or clazz is null.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends Parameters> T fromIntent(@NonNull Intent intent, @NonNull Class<T> clazz) {
        // Must precede the read, for the same class loader reason as in fromBundle.
        intent.setExtrasClassLoader(clazz.getClassLoader());
        return (T) intent.getParcelableExtra(EXTRA_NAME);
    }

    /**
     * Put this object into the bundle.
     *
     * @param bundle A bundle where parameters will be written.
     * @throws NullPointerException thrown if bundle is null.
     */
    public final void toBundle(@NonNull Bundle bundle) {
        bundle.putParcelable(EXTRA_NAME, this);
    }

    /**
     * Put this object into the bundle.
     *
     * @return New bundle with parameters.
     */
    @NonNull
    public final Bundle toBundle() {
        // A fresh bundle holding only this object under the shared key.
        Bundle bundle = new Bundle();
        toBundle(bundle);
        return bundle;
    }

    /**
     * Put this object into the intent.
     *
     * @param intent An intent where parameters will be written.
     * @throws NullPointerException thrown if intent is null.
     */
    public final void toIntent(@NonNull Intent intent) {
        // Overwrites any Parameters already stored in this intent.
        intent.putExtra(EXTRA_NAME, this);
    }
}
