/*
 * Builds each OkHttpClient through NetworkClientFactory from three parts: a cookie store, an
 * interceptor that passes response Date headers to the shared ServerTimeProvider, and a
 * RetryInterceptor.
 */
package ru.vellanix.apps.ultima.network;

import android.content.Context;

import androidx.annotation.NonNull;

import java.net.CookieManager;
import java.util.Collections;

import okhttp3.OkHttpClient;

import ru.vellanix.core.network.NetworkClientFactory;
import ru.vellanix.core.network.interceptors.HttpDateInterceptor;
import ru.vellanix.core.network.interceptors.retry.RetryInterceptor;
import ru.vellanix.core.time.ServerTimeProvider;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

/**
 * The app's HTTP client: retries failed calls and sets the server clock from the responses' Date.
 */
public final class UltimaHttpClientFactory {

    private UltimaHttpClientFactory() {
        throw new Impossibru();
    }

    @NonNull
    public static OkHttpClient createHttpClient(@NonNull Context context) {
        Assertions.throwIfNull(context);
        // Each call gets a new CookieManager, so two clients made by separate calls don't share
        // cookies. The two interceptors go in separate single-item lists, one for each of
        // NetworkClientFactory's two interceptor arguments.
        return NetworkClientFactory.create(context, new CookieManager(),
                Collections.singletonList(new HttpDateInterceptor(ServerTimeProvider.getInstance())),
                Collections.singletonList(new RetryInterceptor()));
    }
}
