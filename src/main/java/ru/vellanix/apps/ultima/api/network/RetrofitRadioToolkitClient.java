/*
 * Implements the playlist client on Retrofit: the constructor assembles a Retrofit instance from
 * the shared OkHttp client, Gson and error parser, with the server URL taken from resources, and
 * each call goes to the generated API proxy.
 */
package ru.vellanix.apps.ultima.api.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import io.reactivex.Single;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.api.RadioToolkitClient;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.retrofit.ApiErrorParser;
import ru.vellanix.core.util.retrofit.RxJavaErrorHandlingCallAdapterFactory;

public final class RetrofitRadioToolkitClient implements RadioToolkitClient {

    private final RadioToolkitApi mApi;

    public RetrofitRadioToolkitClient(@NonNull OkHttpClient okHttpClient, @NonNull Gson gson, @NonNull ApiErrorParser<?> errorParser, Context context) {
        Assertions.throwIfNull(okHttpClient, gson, errorParser);
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.RADIO_TOOLKIT_SERVER_URL))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaErrorHandlingCallAdapterFactory.create(errorParser))
                .client(okHttpClient)
                .build();
        mApi = retrofit.create(RadioToolkitApi.class);
    }

    @NonNull
    @Override
    public Single<RadioPlaylistItem[]> playlist(@NonNull String stationId, @Nullable Integer offset, @Nullable Integer count) {
        // The station id is checked before the request is created, since it fills the path
        // segment.
        Assertions.throwIfEmpty(stationId);
        return mApi.playlist(stationId, offset, count);
    }
}
