/*
 * Error parser that hands the HTTP exception back unchanged, so callers see the original Retrofit
 * HttpException.
 */
package ru.vellanix.apps.ultima.api.network;

import androidx.annotation.NonNull;

import retrofit2.HttpException;

import ru.vellanix.core.util.retrofit.ApiErrorParser;

public final class EmptyApiErrorParser implements ApiErrorParser<HttpException> {
    @Override
    public HttpException parseError(@NonNull HttpException e) {
        return e;
    }
}
