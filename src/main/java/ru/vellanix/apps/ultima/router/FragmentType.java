/*
 * Enumerates the screens the router can open, each tied to a fragment class and a root screen.
 * Values travel inside intents as Parcelables written as their ordinal, and ScreenSwitcher turns
 * them back into fragments. findType maps a live fragment back to its type. The parameter hooks
 * default to needing no arguments.
 */
package ru.vellanix.apps.ultima.router;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.Serializable;

import ru.vellanix.apps.ultima.screen.favourites.FavouritesFragment;
import ru.vellanix.apps.ultima.screen.player.PlayerFragment;
import ru.vellanix.core.Parameters;

public enum FragmentType implements Parcelable, Serializable {

    PLAYER() {
        @NonNull
        @Override
        public Class<? extends Fragment> getFragmentClass() {
            return PlayerFragment.class;
        }

        @NonNull
        @Override
        public FragmentType getRoot() {
            return PLAYER;
        }
    },

    FAVOURITES() {
        @NonNull
        @Override
        public Class<? extends Fragment> getFragmentClass() {
            return FavouritesFragment.class;
        }

        @NonNull
        @Override
        public FragmentType getRoot() {
            // FAVOURITES reports PLAYER as its root, so isRoot is false for FAVOURITES and true
            // for PLAYER.
            return PLAYER;
        }
    },

    ;

    public static final Parcelable.Creator<FragmentType> CREATOR = new Parcelable.Creator<FragmentType>() {
        @Override
        public FragmentType createFromParcel(Parcel source) {
            // Round trip by ordinal: FAVOURITES is written as 1 and read back as values()[1], so
            // reordering the constants changes what a stored parcel decodes to.
            return values()[source.readInt()];
        }

        @Override
        public FragmentType[] newArray(int size) {
            return new FragmentType[size];
        }
    };

    @NonNull
    public abstract Class<? extends Fragment> getFragmentClass();

    /**
     * Neither constant overrides these hooks, so getParameters returns null, isRequiredParameters
     * is false, and ScreenSwitcher opens both screens without arguments.
     */
    @Nullable // Some Fragments can be created without the arguments
    public Parameters getParameters(@NonNull final Bundle arguments) { return null; }

    public boolean isRequiredParameters() { return false; }

    @NonNull
    public abstract FragmentType getRoot();

    public final boolean isRoot() {
        // A screen is a root when it names itself as its root.
        return getRoot() == this;
    }

    @Nullable
    public static FragmentType findType(@NonNull final Fragment fragment) {
        // Checks the values in declaration order and returns the first one whose fragment class
        // the fragment is an instance of, so a subclass fragment matches its parent's type.
        // Returns null when nothing matches.
        for (final FragmentType value : values()) {
            if (value.getFragmentClass().isInstance(fragment)) {
                return value;
            }
        }

        return null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, which matches the read in CREATOR.
        dest.writeInt(ordinal());
    }
}
