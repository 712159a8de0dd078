/*
 * Retrofit description of the playlist endpoint, visible only inside this package.
 */
package ru.vellanix.apps.ultima.api.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

interface RadioToolkitApi {

    /**
     * The leading slash makes the path resolve against the host root, and Retrofit leaves out
     * offset or count when they are null.
     */
    @GET("/station/{id}/playlist/")
    Single<RadioPlaylistItem[]> playlist(@Path("id") @NonNull String stationId, @Query("offset") @Nullable Integer offset, @Query("count") @Nullable Integer count);
}
