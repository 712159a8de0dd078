/*
 * Static helpers that scan an object array linearly: emptiness checks, the first match by
 * predicate, min and max by comparator, and an equality-based index lookup that contains builds
 * on. Every scan starts at index 0 and goes forward, and none of them modifies the array.
 */
package ru.vellanix.core.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Comparator;

import ru.vellanix.core.util.function.Predicate;
import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Helper methods for arrays
 */
public final class ArraysCompat {
    /**
     * Returned by indexOf when no element equals the key; it is negative, so it can never be a
     * real position.
     */
    public static final int NO_INDEX = -1;

    /**
     * Throwing here means the class cannot be instantiated, even through a reflective constructor
     * call.
     */
    private ArraysCompat() {
        throw new Impossibru();
    }

    public static <T> boolean isEmpty(@NonNull final T[] array) {
        return array.length == 0;
    }

    public static <T> boolean isNotEmpty(@NonNull final T[] array) {
        return array.length > 0;
    }

    /**
     * Finds element into array by predicate
     *
     * @return value or null if no element was found
     */
    @Nullable
    public static <T> T search(@NonNull final T[] array, @NonNull final Predicate<T> predicate) {
        // Returns at the first element the predicate accepts, so later elements are never tested;
        // a null return also occurs when the matched element is itself null.
        for (final T i : array) {
            if (predicate.test(i)) {
                return i;
            }
        }
        return null;
    }

    @Nullable
    public static <T> T min(@NonNull final T[] array, @NonNull final Comparator<T> comparator) {
        int length = array.length;
        if (length == 0) {
            return null;
        }
        T result = array[0];
        for (int i = 1; i < length; ++i) {
            T current = array[i];
            // The strict greater-than keeps the earlier element on ties, so for [3, 1, 1] the 1 at
            // index 1 is returned.
            if (comparator.compare(result, current) > 0) {
                result = current;
            }
        }
        return result;
    }

    @Nullable
    public static <T> T max(@NonNull final T[] array, @NonNull final Comparator<T> comparator) {
        int length = array.length;
        if (length == 0) {
            return null;
        }
        T result = array[0];
        for (int i = 1; i < length; ++i) {
            T current = array[i];
            // The strict less-than likewise keeps the first of several equal maxima.
            if (comparator.compare(result, current) < 0) {
                result = current;
            }
        }
        return result;
    }

    public static <T> int indexOf(@NonNull final T[] array, @NonNull final T key) {
        final int n = array.length;
        for (int i = 0; i < n; ++i) {
            // Calls equals on the key rather than on the element, so null elements are simply
            // skipped, but a null key throws NullPointerException.
            if (key.equals(array[i])) {
                return i;
            }
        }
        return NO_INDEX;
    }

    public static <T> boolean contains(@NonNull final T[] array, @NonNull final T key) {
        return indexOf(array, key) != NO_INDEX;
    }
}
