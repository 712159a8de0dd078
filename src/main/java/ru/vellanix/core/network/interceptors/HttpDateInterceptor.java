/*
 * Reads the Date header of responses that came over the network and passes it to a
 * ServerTimeProvider, so the app's time estimate follows the server clock. Responses served wholly
 * from cache are skipped, because their Date reflects when the cached copy was made.
 */
package ru.vellanix.core.network.interceptors;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.internal.http.HttpDate;

import ru.vellanix.core.time.ServerTimeProvider;
import ru.vellanix.core.util.Assertions;

public final class HttpDateInterceptor implements Interceptor {

    private static final String DATE_HEADER = "Date";
    private final ServerTimeProvider mServerTimeProvider;

    public HttpDateInterceptor(@NonNull final ServerTimeProvider serverTimeProvider) {
        Assertions.throwIfNull(serverTimeProvider);
        mServerTimeProvider = serverTimeProvider;
    }

    @Override
    public Response intercept(@NonNull final Chain chain) throws IOException {

        final Response response = chain.proceed(chain.request());

        // True for network-only responses and for cached responses revalidated over the network.
        // False only for a pure cache hit.
        if (response.cacheResponse() == null || response.networkResponse() != null) {
            final String dateHeader = response.header(DATE_HEADER);
            if (dateHeader != null) {
                final Date date = HttpDate.parse(dateHeader);
                // Unparseable headers give null and are ignored, as are non-positive times.
                if (date != null && date.getTime() > 0) {
                    mServerTimeProvider.setServerTime(date.getTime(), TimeUnit.MILLISECONDS);
                }
            }
        }

        return response;
    }
}
