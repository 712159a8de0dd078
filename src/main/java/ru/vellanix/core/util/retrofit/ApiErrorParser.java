package ru.vellanix.core.util.retrofit;

import androidx.annotation.NonNull;

import retrofit2.HttpException;

/**
 * Turns an HTTP error of an API call into the error its subscribers get.
 */
public interface ApiErrorParser<E extends Throwable> {
    /**
     * Must not return null: the result replaces the HttpException as the stream's error.
     */
    @NonNull
    E parseError(@NonNull HttpException e);
}
