/*
 * Retrofit description of the iTunes search call: one GET that returns an ITunesSearchResult as an
 * RxJava Single, with the base address and the allowed entity values as constants.
 */
package ru.vellanix.apps.ultima.providers.itunes;

import androidx.annotation.StringDef;

import io.reactivex.Single;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.vellanix.apps.ultima.model.entity.itunes.ITunesSearchResult;

interface ITunesApi {

    String BASE_URL = "https://itunes.apple.com";

    /**
     * A source-only StringDef, so lint accepts just the three entity constants below as the entity
     * argument.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ENTITY_SONG, ENTITY_MUSIC_TRACK, ENTITY_ALBUM})
    @interface Entity {
    }

    String ENTITY_SONG = "song";
    String ENTITY_MUSIC_TRACK = "musicTrack";
    String ENTITY_ALBUM = "album";

    /**
     * The fixed query parameters ask for music and a single result. The term is sent unescaped, so
     * its plus signs read as spaces, and Retrofit leaves out any parameter passed as null.
     */
    @GET("/search?explicit=yes&media=music&limit=1")
    Single<ITunesSearchResult> search(@Query(value = "term", encoded = true) String term,
                                      @Query("artistTerm") String artist,
                                      @Query("songTerm") String track,
                                      @Query("albumTerm") String album,
                                      @Query("entity") @Entity String entity,
                                      @Query("country") String country);

}
