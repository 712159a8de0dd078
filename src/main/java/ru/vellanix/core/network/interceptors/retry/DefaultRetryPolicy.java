/*
 * Retry policy that treats every IOException as recoverable, allows up to 3 retries, and doubles
 * the wait before each one.
 */
package ru.vellanix.core.network.interceptors.retry;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Request;

public final class DefaultRetryPolicy implements RetryInterceptor.RetryPolicy {

    private static final long START_DELAY_MS = 250;
    private static final int  RETRY_COUNT    = 3;

    @Override
    public long getRetryDelayMs(long retryCount) {
        // For retryCount 1, 2 and 3 the delays are 250, 500 and 1000 ms.
        return START_DELAY_MS * (long) Math.pow(2, retryCount - 1);
    }

    @Override
    public long getMaxRetries() {
        return RETRY_COUNT;
    }

    @Override
    public boolean isRecoverableError(@NonNull IOException e, @NonNull Request request) {
        return true;
    }
}
