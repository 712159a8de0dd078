/*
 * Precondition checks that throw on bad input: NullPointerException for null references,
 * IllegalArgumentException for empty collections, char sequences or arrays, and AssertionError for
 * boolean conditions. The checkNotNull forms return their argument, so they can wrap an expression
 * inline; the other methods return nothing.
 */
package ru.vellanix.core.util;

import androidx.annotation.NonNull;

import java.util.Collection;

import ru.vellanix.core.util.throwables.Impossibru;

public final class Assertions {

    /**
     * Gates only throwIfTrue and throwIfFalse; the null and empty checks ignore it. Because it is
     * a true compile-time constant, those two methods throw whenever the condition requires it.
     */
    private static final boolean ASSERTIONS_ENABLED = true;

    private Assertions() {
        throw new Impossibru();
    }

    public static <T> T checkNotNull(final T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * String.valueOf turns a null message into the text "null" instead of failing while building
     * the exception.
     */
    public static <T> T checkNotNull(final T reference, final Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    public static void throwIfNull(final Object arg1) {
        if (arg1 == null) {
            throw new NullPointerException();
        }
    }

    public static void throwIfNull(final Object arg1, final Object arg2) {
        // The short-circuit OR stops at the first null; the exception has no message, so it does
        // not say which argument was null.
        if (arg1 == null || arg2 == null) {
            throw new NullPointerException();
        }
    }

    public static void throwIfNull(final Object arg1, final Object arg2, final Object arg3) {
        if (arg1 == null || arg2 == null || arg3 == null) {
            throw new NullPointerException();
        }
    }

    public static void throwIfNull(final Object arg1, final Object arg2, final Object arg3, final Object arg4) {
        if (arg1 == null || arg2 == null || arg3 == null || arg4 == null) {
            throw new NullPointerException();
        }
    }

    public static void throwIfNull(final Object arg1, final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
        if (arg1 == null || arg2 == null || arg3 == null || arg4 == null || arg5 == null) {
            throw new NullPointerException();
        }
    }

    public static void throwIfEmpty(final Collection<?> collection) {
        // A null collection fails here with a NullPointerException from isEmpty, not with the
        // IllegalArgumentException.
        if (collection.isEmpty()) {
            throw new IllegalArgumentException("Collection must be not empty!");
        }
    }

    public static void throwIfEmpty(final CharSequence chars) {
        if (chars.length() == 0) {
            throw new IllegalArgumentException("Char sequence must be not empty!");
        }
    }

    public static <T> void throwIfEmpty(final T[] array) {
        if (array.length == 0) {
            // The array variant reuses the collection message text.
            throw new IllegalArgumentException("Collection must be not empty!");
        }
    }

    public static <T> void throwIfTrue(boolean exp, @NonNull String msg) {
        if (ASSERTIONS_ENABLED && exp) {
            throw new AssertionError(msg);
        }
    }

    public static <T> void throwIfFalse(boolean exp, @NonNull String msg) {
        if (ASSERTIONS_ENABLED && !exp) {
            throw new AssertionError(msg);
        }
    }
}
