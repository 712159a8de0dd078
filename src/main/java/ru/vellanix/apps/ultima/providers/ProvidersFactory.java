/*
 * Declares the shared services the app's components get from one place: the time source, the HTTP
 * client, the radio toolkit API client, and the playlist, art, iTunes and favourites providers.
 * Every getter promises a non-null result.
 */
package ru.vellanix.apps.ultima.providers;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;

import ru.vellanix.apps.ultima.api.RadioToolkitClient;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.core.time.TimeProvider;

public interface ProvidersFactory {
	@NonNull TimeProvider getTimeProvider();
	@NonNull OkHttpClient getHttpClient();
	@NonNull RadioToolkitClient getRadioToolkitClient();
	@NonNull RadioPlaylistProvider getRadioPlaylistProvider();
	@NonNull ArtManager getArtManager();
	@NonNull ItunesProvider getItunesProvider();
	@NonNull FavouritesProvider getFavouritesProvider();
}
