/*
 * Builds the app's services lazily and keeps one factory per application context. Each getter
 * locks its own reference holder, creates the service on first use and returns the same object
 * afterwards. Services built from others call those getters, so the HTTP client is created first
 * and then shared by the toolkit and iTunes clients. The playlist and favourites providers are
 * held only weakly, and a new one is built once no caller keeps the old one.
 */
package ru.vellanix.apps.ultima.providers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import ru.vellanix.apps.ultima.api.RadioToolkitClient;
import ru.vellanix.apps.ultima.api.network.EmptyApiErrorParser;
import ru.vellanix.apps.ultima.api.network.RetrofitRadioToolkitClient;
import ru.vellanix.apps.ultima.model.util.GsonFactory;
import ru.vellanix.apps.ultima.network.UltimaHttpClientFactory;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ITunesClient;
import ru.vellanix.apps.ultima.providers.art.UltimaArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesRepository;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.itunes.UltimaItunesProvider;
import ru.vellanix.core.time.ServerTimeProvider;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.function.Supplier;

public final class UltimaProvidersFactory implements ProvidersFactory {

	/**
	 * Maps each application context to its factory; getInstance reads and writes it only while
	 * holding this map's lock.
	 */
	private static WeakHashMap<Context, ProvidersFactory> INSTANCES = new WeakHashMap<>();

	private final AtomicReference<OkHttpClient> mHttpClientRef;
	private final AtomicReference<RadioToolkitClient> mRadioToolkitClientRef;
	/**
	 * Weakly held, unlike most cached services: once no caller keeps the provider it can be
	 * collected, and the next call builds a fresh one with an empty item cache.
	 */
	private final AtomicReference<WeakReference<RadioPlaylistProvider>> mPlaylistProviderRef;
	private final AtomicReference<ArtManager> mArtManagerRef;
	private final AtomicReference<ItunesProvider> mItunesProviderRef;
	/**
	 * Weakly held like the playlist provider, so a new repository may be built after the previous
	 * one is collected.
	 */
	private final AtomicReference<WeakReference<FavouritesProvider>> mFavouritesProvider;
	private final Context mContext;

	private UltimaProvidersFactory(@NonNull Context context) {
		mHttpClientRef = new AtomicReference<>();
		mRadioToolkitClientRef = new AtomicReference<>();
		mPlaylistProviderRef = new AtomicReference<>();
		mArtManagerRef = new AtomicReference<>();
		mItunesProviderRef = new AtomicReference<>();
		mFavouritesProvider = new AtomicReference<>();
		mContext = context;
	}

	@Override
	@NonNull
	public TimeProvider getTimeProvider() {
		// Not cached here; the server time provider supplies its own shared instance.
		return ServerTimeProvider.getInstance();
	}

	@Override
	@NonNull
	public OkHttpClient getHttpClient() {
		return getOrInit(mHttpClientRef, () -> UltimaHttpClientFactory.createHttpClient(mContext));
	}

	@Override
	@NonNull
	public RadioToolkitClient getRadioToolkitClient() {
		return getOrInit(mRadioToolkitClientRef, this::createRadioToolkitClient);
	}

	@NonNull
	private RadioToolkitClient createRadioToolkitClient() {
		// Goes through the cached getter, so the toolkit client reuses the same HTTP client as the
		// iTunes provider instead of building its own.
		final OkHttpClient httpClient = getHttpClient();
		final Gson gson = GsonFactory.create();
		final EmptyApiErrorParser errorParser = new EmptyApiErrorParser();
		return new RetrofitRadioToolkitClient(httpClient, gson, errorParser, mContext);
	}

	@Override
	@NonNull
	public RadioPlaylistProvider getRadioPlaylistProvider() {
		// Locking the holder stops two threads from both finding an empty or cleared reference and
		// building two providers.
		synchronized (mPlaylistProviderRef) {
			WeakReference<RadioPlaylistProvider> ref = mPlaylistProviderRef.get();
			// A null holder means none was built yet, and a null referent means the last one was
			// collected; both cases rebuild.
			RadioPlaylistProvider playlistProvider = ref == null ? null : ref.get();
			if (playlistProvider == null) {
				playlistProvider = createPlaylistProvider();
				ref = new WeakReference<>(playlistProvider);
				mPlaylistProviderRef.set(ref);
			}

			return playlistProvider;
		}
	}

	@NonNull
	private RadioPlaylistProvider createPlaylistProvider() {
		return new UltimaRadioPlaylistProvider(getRadioToolkitClient());
	}

	@Override
	@NonNull
	public ArtManager getArtManager() {
		return getOrInit(mArtManagerRef, this::createArtManager);
	}

	@NonNull
	private ArtManager createArtManager() {
		final ItunesProvider itunesProvider = getItunesProvider();
		// Only one art source is set up: an iTunes-backed client that shares the cached iTunes
		// provider.
		final List clients = Collections.singletonList(new ITunesClient(itunesProvider));
		final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// Caps art at the display's shorter side whatever the orientation, e.g. 1080 on a
		// 1080x1920 screen.
		final int maxSize = Math.min(dm.widthPixels, dm.heightPixels);
		return new UltimaArtManager(clients, maxSize);
	}

	@Override
	@NonNull
	public ItunesProvider getItunesProvider() {
		return getOrInit(mItunesProviderRef, this::createItunesProvider);
	}

	@NonNull
	private ItunesProvider createItunesProvider() {
		final OkHttpClient httpClient = getHttpClient();
		// Read on every call rather than once, so a locale change in the configuration reaches
		// later iTunes requests.
		final Supplier<Locale> localeSupplier = () -> {
			final Configuration configuration = mContext.getResources().getConfiguration();
			// From API 24 the configuration holds a locale list whose first entry is the primary
			// locale; older versions expose the single locale field.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
		};
		return new UltimaItunesProvider(httpClient, localeSupplier);
	}

	@Override
	@NonNull
	public FavouritesProvider getFavouritesProvider() {
		synchronized (mFavouritesProvider) {
			WeakReference<FavouritesProvider> ref = mFavouritesProvider.get();
			FavouritesProvider provider = ref == null ? null : ref.get();
			if (provider == null) {
				provider = createFavouritesProvider();
				ref = new WeakReference<>(provider);
				mFavouritesProvider.set(ref);
			}

			return provider;
		}
	}

	@NonNull
	private FavouritesProvider createFavouritesProvider() {
		// Passes the shared server time provider into the repository along with the application
		// context.
		return new FavouritesRepository(mContext, getTimeProvider());
	}

	/**
	 * Lazy initializer: under the holder's own lock it returns the stored value, or runs the
	 * supplier and stores its result. Locks are per holder, so building the toolkit client can
	 * take the HTTP client's lock while holding its own. A supplier that returns null leaves the
	 * holder empty, and the supplier runs again on the next call.
	 */
	private static <T> T getOrInit(@NonNull AtomicReference<T> ref, @NonNull Supplier<T> supplier) {
		Assertions.throwIfNull(ref, supplier);
		synchronized (ref) {
			T object = ref.get();
			if (object == null) {
				object = supplier.get();
				ref.set(object);
			}

			return object;
		}
	}

	@NonNull
	public static ProvidersFactory getInstance(@NonNull Context context) {
		Assertions.throwIfNull(context);
		// Switching to the application context makes every activity or service context of the app
		// share one factory and keeps short-lived contexts out of the map.
		context = context.getApplicationContext();
		synchronized (INSTANCES) {
			ProvidersFactory factory = INSTANCES.get(context);
			if (factory == null) {
				factory = new UltimaProvidersFactory(context);
				INSTANCES.put(context, factory);
			}

			return factory;
		}
	}
}
