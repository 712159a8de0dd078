/*
 * Builds configured OkHttpClient instances with 25-second read and connect timeouts, cookies
 * stored through a java.net CookieHandler, and a disk cache in an httpCache folder under the app
 * cache directory. Callers may pass application interceptors and network interceptors, which are
 * added in list order. On API levels below 21 it also installs AppCompatSSLSocketFactory with the
 * platform's default X509 trust manager and sets explicit connection specs. The class has only
 * static methods and cannot be instantiated.
 */
package ru.vellanix.core.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import ru.vellanix.core.util.Assertions;

public final class NetworkClientFactory {

    private static final String TAG = "NetworkClient";

    private static final int DEFAULT_CACHE_SIZE = 50 * 1024 * 1024; // 50 MB

    private static final int DEFAULT_READ_TIMEOUT_S = 25;
    private static final int DEFAULT_CONNECTION_TIMEOUT_S = 25;


    /**
     * Throwing here stops instantiation even through reflection.
     */
    private NetworkClientFactory() {
        throw new AssertionError();
    }

    @NonNull
    public static OkHttpClient create(@NonNull Context context) {
        Assertions.throwIfNull(context);
        // Each call gets a fresh CookieManager, so clients made through this overload do not share
        // cookies.
        return create(context, new CookieManager(), null, null);
    }

    @NonNull
    public static OkHttpClient create(@NonNull Context context, @NonNull CookieHandler cookieHandler, @Nullable List<Interceptor> networkInterceptors, @Nullable List<Interceptor> interceptors) {
        Assertions.throwIfNull(context);
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(DEFAULT_READ_TIMEOUT_S, TimeUnit.SECONDS)
                .connectTimeout(DEFAULT_CONNECTION_TIMEOUT_S, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(cookieHandler))
                .cache(new Cache(getCacheDirectory(context), DEFAULT_CACHE_SIZE));

        // OkHttp runs application interceptors around the whole call and network interceptors next
        // to the network, whatever order they are added in here; within each list the given order
        // is kept.
        addInterceptors(builder, interceptors);
        addNetworkInterceptors(builder, networkInterceptors);

        // Has an effect only below API 21; newer devices keep OkHttp's default TLS setup.
        enableTls12OnPreLollipop(builder);

        return builder.build();
    }

    /**
     * A null list adds nothing. The builder is returned for chaining, though create ignores the
     * return value.
     */
    private static OkHttpClient.Builder addInterceptors(@NonNull final OkHttpClient.Builder builder, @Nullable final List<Interceptor> interceptors) {
        Assertions.throwIfNull(builder);
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        return builder;
    }

    private static OkHttpClient.Builder addNetworkInterceptors(@NonNull final OkHttpClient.Builder builder, @Nullable final List<Interceptor> interceptors) {
        Assertions.throwIfNull(builder);
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addNetworkInterceptor(interceptor);
            }
        }
        return builder;
    }

    /**
     * Only a File for the path is built here; nothing is created on disk by this method.
     */
    private static File getCacheDirectory(final Context context) {
        final String cachePath = context.getCacheDir().getAbsolutePath() + "/httpCache";
        return new File(cachePath);
    }


    private static void enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                final X509TrustManager trustManager = getDefaultTrustManager();
                // Passing an explicit trust manager lets OkHttp check certificates against the
                // same default trust store the socket factory uses.
                client.sslSocketFactory(AppCompatSSLSocketFactory.getInstance(), trustManager);

                // These specs decide which connection setups OkHttp may use. CLEARTEXT is what
                // allows plain http URLs; without it such requests are refused.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(ConnectionSpec.MODERN_TLS);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }
    }

    /**
     * Initialising with a null KeyStore loads the system default trust anchors. Exactly one
     * X509TrustManager is expected; any other result throws IllegalStateException, which the
     * caller catches.
     */
    private static X509TrustManager getDefaultTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }
}
