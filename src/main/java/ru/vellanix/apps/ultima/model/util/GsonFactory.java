package ru.vellanix.apps.ultima.model.util;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ru.vellanix.core.util.throwables.Impossibru;

/**
 * The app's Gson: the radio-toolkit API writes its dates as ISO 8601 with a zone offset.
 */
public final class GsonFactory {

    /**
     * Z is a numeric offset such as +0300. This one pattern is used both to read and to write
     * every Date.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private GsonFactory() {
        throw new Impossibru();
    }

    @NonNull
    public static Gson create() {
        // Each call makes a new Gson with the same settings.
        return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    }
}
