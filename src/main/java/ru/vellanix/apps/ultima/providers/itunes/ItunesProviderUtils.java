/*
 * Static helpers for the iTunes provider. They turn free-form artist, track and album text into
 * one search term, join values while skipping blanks, and build the Gson that parses responses.
 * prepareQuery calls safeJoin whenever it gets more than one value.
 */
package ru.vellanix.apps.ultima.providers.itunes;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.regex.Matcher;

final class ItunesProviderUtils {

    private ItunesProviderUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Returns null for no values, a single null or empty text. Otherwise it strips bracketed parts
     * (greedy, from the first opener to the last closer), backslashes and punctuation, then joins
     * the words with plus signs: ("AC/DC", "Thunder (Live)") gives "AC+DC+Thunder". Input such as
     * "(Live)" alone ends as an empty string, not null.
     */
    @Nullable
    static String prepareQuery(CharSequence... values) {
        final String query;
        if (values.length == 0) {
            query = null;
        } else if (values.length == 1) {
            query = values[0] == null ? null : String.valueOf(values[0]);
        } else {
            query = safeJoin(" ", values);
        }

        if (TextUtils.isEmpty(query)) {
            return null;
        } else {
            final String prepared = query.replaceAll("\\(.*\\)", "")
                    .replaceAll("\\[.*\\]", "")
                    .replaceAll("\\{.*\\}", "")
                    .replaceAll(Matcher.quoteReplacement("\\"), "")
                    .replaceAll("[!\"#$%&*+,-./:;<=>?@^_`~|]+", " ")
                    .replaceAll("['`]+", "")
                    .trim().replaceAll("\\s+", "+");
            return prepared;
        }
    }

    /**
     * Skips null and empty values, so (" ", ["a", null, "", "b"]) gives "a b" with no doubled
     * delimiter.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static String safeJoin(CharSequence delimiter, CharSequence[] values) {
        final StringBuilder builder = new StringBuilder();
        boolean firstNotEmpty = true;
        for (CharSequence value : values) {
            if (!TextUtils.isEmpty(value)) {
                if (firstNotEmpty) {
                    firstNotEmpty = false;
                } else {
                    builder.append(delimiter);
                }
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /**
     * IDENTITY naming maps JSON keys to Java field names unchanged.
     */
    @NonNull
    static Gson createGson() {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
    }

}
