/*
 * Implements ItunesProvider on top of the Retrofit ITunesApi. The constructor adds Gson parsing
 * and the RxJava adapter to the caller's OkHttpClient. Each search takes a country from the
 * current locale, builds a normalized term from artist plus album or artist plus track, and maps
 * the response to its result array. An empty term returns an empty array without any network call.
 */
package ru.vellanix.apps.ultima.providers.itunes;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;

import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.vellanix.apps.ultima.model.entity.itunes.ITunesItem;
import ru.vellanix.apps.ultima.model.entity.itunes.ITunesSearchResult;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.function.Supplier;

public final class UltimaItunesProvider implements ItunesProvider {

    /**
     * Non null
     */
    private final ITunesApi mITunesApi;

    /**
     * Read on every search, so a locale change applies to the next request.
     */
    private final Supplier<Locale> mLocaleSupplier;

    private static final String DEFAULT_COUNTRY = "ru";
    /**
     * A locale's country code is used only when it has exactly this length; anything else falls
     * back to DEFAULT_COUNTRY.
     */
    private static final int COUNTRY_LEN = 2;

    public UltimaItunesProvider(@NonNull OkHttpClient client, @NonNull Supplier<Locale> localeSupplier) {
        Assertions.throwIfNull(client, localeSupplier);
        mLocaleSupplier = localeSupplier;
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ITunesApi.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(ItunesProviderUtils.createGson()))
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        mITunesApi = retrofit.create(ITunesApi.class);
    }

    @Nullable
    @Override
    public Single<ITunesItem[]> search(@Nullable String artist, @Nullable String track, @Nullable String album) {
        final String country = getCountry();
        final boolean withAlbum = !TextUtils.isEmpty(album);
        final String key = createKey(artist, track, album);
        // createKey yields null or an empty string when every input is blank or consists only of
        // brackets and punctuation.
        if (TextUtils.isEmpty(key)) {
            return Single.just(new ITunesItem[0]);
        } else {
            // An album changes both the term and the entity: album searches ask for album items,
            // all others for songs.
            final String entity = withAlbum ? ITunesApi.ENTITY_ALBUM : ITunesApi.ENTITY_SONG;
            return mITunesApi.search(key, artist, track, album, entity, country).map(ITunesSearchResult::getResults);
        }
    }

    /**
     * Locale.getCountry returns an empty string when no country is set, which fails the length
     * check, so a language-only locale yields "ru".
     */
    private String getCountry() {
        final Locale locale = mLocaleSupplier.get();
        if (locale != null) {
            final String country = locale.getCountry();
            if (country != null && country.length() == COUNTRY_LEN) {
                return country;
            }
        }
        return DEFAULT_COUNTRY;
    }

    @Nullable
    private static String createKey(@Nullable CharSequence artist, @Nullable CharSequence track, @Nullable CharSequence album) {
        if (!TextUtils.isEmpty(album)) {
            return ItunesProviderUtils.prepareQuery(artist, album);
        } else {
            return ItunesProviderUtils.prepareQuery(artist, track);
        }
    }
}
