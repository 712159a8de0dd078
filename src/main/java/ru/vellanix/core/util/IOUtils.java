/*
 * Closes Closeable resources and swallows any IOException, so cleanup code does not have to catch
 * it. Every multi-argument overload passes its arguments one by one, in order, to the
 * single-argument form, which skips nulls; an IOException from one resource therefore does not
 * stop the later ones from being closed.
 */
package ru.vellanix.core.util;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

import ru.vellanix.core.util.throwables.Impossibru;

public final class IOUtils {
    private static final String TAG = "IOUtils";

    private IOUtils() {
        throw new Impossibru();
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Only logged at debug level; appending "" makes sure Log.d gets a non-null String
                // even when the exception has no message.
                Log.d(TAG, e.getMessage() + "");
            }
        }
    }

    /**
     * Java picks fixed-arity overloads before the varargs form, so calls with two to five
     * resources allocate no array.
     */
    public static void closeQuietly(@Nullable Closeable closeable1, @Nullable Closeable closeable2) {
        closeQuietly(closeable1);
        closeQuietly(closeable2);
    }

    public static void closeQuietly(@Nullable Closeable closeable1, @Nullable Closeable closeable2, @Nullable Closeable closeable3) {
        closeQuietly(closeable1);
        closeQuietly(closeable2);
        closeQuietly(closeable3);
    }

    public static void closeQuietly(@Nullable Closeable closeable1,
                                    @Nullable Closeable closeable2,
                                    @Nullable Closeable closeable3,
                                    @Nullable Closeable closeable4) {
        closeQuietly(closeable1);
        closeQuietly(closeable2);
        closeQuietly(closeable3);
        closeQuietly(closeable4);
    }

    public static void closeQuietly(@Nullable Closeable closeable1,
                                    @Nullable Closeable closeable2,
                                    @Nullable Closeable closeable3,
                                    @Nullable Closeable closeable4,
                                    @Nullable Closeable closeable5) {
        closeQuietly(closeable1);
        closeQuietly(closeable2);
        closeQuietly(closeable3);
        closeQuietly(closeable4);
        closeQuietly(closeable5);
    }

    /**
     * Used for six or more resources or for an explicit array; null entries are skipped, but a
     * null array itself throws NullPointerException when the loop starts.
     */
    public static void closeQuietly(@Nullable Closeable ...closeable) {
        for (Closeable c : closeable) {
            closeQuietly(c);
        }
    }
}
