/*
 * Empty static log method: any throwable passed in, null included, is ignored.
 */
package ru.vellanix.apps.ultima.utils;

import androidx.annotation.Nullable;

public final class SafeLog {

    public static void log(@Nullable Throwable throwable) {
    }

}
