/*
 * Interceptor that repeats a request when proceeding down the chain throws an IOException, as long
 * as the RetryPolicy allows it. The policy supplies the retry limit, decides which errors are
 * recoverable, and gives the delay before each retry. The calling thread blocks during that delay.
 */
package ru.vellanix.core.network.interceptors.retry;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class RetryInterceptor implements Interceptor {

    public interface RetryPolicy {
        long getRetryDelayMs(long retryCount);
        long getMaxRetries();
        boolean isRecoverableError(@NonNull IOException e, @NonNull Request request);
    }

    private final RetryPolicy mRetryPolicy;

    public RetryInterceptor(@NonNull final RetryPolicy policy) {
        mRetryPolicy = policy;
    }

    public RetryInterceptor() {
        this(new DefaultRetryPolicy());
    }

    @Override
    public Response intercept(@NonNull final Chain chain) throws IOException {
        final long maxRetries = mRetryPolicy.getMaxRetries();
        long retryCount = 0;

        while (true) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                // retryCount counts retries already made, so with a limit of 3 the request is
                // tried up to 4 times before the last error is rethrown.
                if (retryCount >= maxRetries || !mRetryPolicy.isRecoverableError(e, chain.request())) {
                    throw e;
                }
            }

            retryCount++;
            // The first retry asks the policy for the delay with count 1, not 0.
            final long delay = mRetryPolicy.getRetryDelayMs(retryCount);
            if (delay > 0) {
                SystemClock.sleep(delay);
            }
        }
    }
}
