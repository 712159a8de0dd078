/*
 * Dagger Factory for the favourites Model. get() resolves the seven dependencies of
 * FavouritesModule.model from their providers and returns the result. Preconditions.checkNotNull
 * throws a NullPointerException if the module method returns null. The constructor and create()
 * only store the providers, so nothing is resolved until get(). proxyModel makes the same module
 * call with instances the caller already holds, bypassing the providers.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.screen.player.LiveSongProvider;

/**
 * @see FavouritesModule
 */
public final class FavouritesModule_ModelFactory implements Factory<FavouritesContract.Model> {

    /**
     * There is one provider per model parameter. Some fields use a this-prefixed style and others
     * an m prefix, but all are final and assigned once in the constructor.
     */
    private final FavouritesModule module;
    private final Provider<MediaControllerProvider> mediaControllerProviderProvider;
    private final Provider<FavouritesItemFactory> favouritesItemFactoryProvider;
    private final Provider<LiveSongProvider> liveSongProviderProvider;
    private final Provider<ArtManager> artManagerProvider;
    private final Provider<ItunesProvider> itunesProvider;
    private final Provider<FavouritesProvider> mFavouritesProvider;
    private final Provider<FavouritesAnalyticsHelper> mFavouritesAnalyticsHelperProvider;

    /**
     * Parameter order matches model(...) in FavouritesModule. Every slot has a distinct type, so
     * providers passed in the wrong order fail to compile.
     */
    public FavouritesModule_ModelFactory(FavouritesModule module,
                                         Provider<MediaControllerProvider> mediaControllerProviderProvider,
                                         Provider<FavouritesItemFactory> favouritesItemFactoryProvider,
                                         Provider<LiveSongProvider> liveSongProviderProvider,
                                         Provider<ArtManager> artManagerProvider,
                                         Provider<ItunesProvider> itunesProvider,
                                         Provider<FavouritesProvider> favouritesProvider,
                                         Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelper) {
        this.module = module;
        this.mediaControllerProviderProvider = mediaControllerProviderProvider;
        this.favouritesItemFactoryProvider = favouritesItemFactoryProvider;
        this.liveSongProviderProvider = liveSongProviderProvider;
        this.artManagerProvider = artManagerProvider;
        this.itunesProvider = itunesProvider;
        mFavouritesProvider = favouritesProvider;
        mFavouritesAnalyticsHelperProvider = favouritesAnalyticsHelper;
    }

    /**
     * Each get() calls every provider once, from left to right, before model() runs its own null
     * checks. If one provider throws, construction stops before the module method is reached.
     */
    @Override
    public FavouritesContract.Model get() {
        FavouritesContract.Model result =
                module.model(mediaControllerProviderProvider.get(), favouritesItemFactoryProvider
                                .get(),
                        liveSongProviderProvider.get(), artManagerProvider.get(), itunesProvider.get(),
                        mFavouritesProvider.get(), mFavouritesAnalyticsHelperProvider.get());

        return Preconditions.checkNotNull(result,
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static entry point that builds the factory. The itunesProviderProvider and
     * favouritesProviderProvider arguments end up in the itunesProvider and mFavouritesProvider
     * fields.
     */
    public static FavouritesModule_ModelFactory create(
            FavouritesModule module,
            Provider<MediaControllerProvider> mediaControllerProviderProvider,
            Provider<FavouritesItemFactory> favouritesItemFactoryProvider,
            Provider<LiveSongProvider> liveSongProviderProvider,
            Provider<ArtManager> artManagerProvider,
            Provider<ItunesProvider> itunesProviderProvider,
            Provider<FavouritesProvider> favouritesProviderProvider,
            Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelper) {
        return new FavouritesModule_ModelFactory(
                module,
                mediaControllerProviderProvider,
                favouritesItemFactoryProvider,
                liveSongProviderProvider,
                artManagerProvider,
                itunesProviderProvider,
                favouritesProviderProvider,
                favouritesAnalyticsHelper);
    }

    /**
     * The caller supplies finished instances, and the result gets the same null check and message
     * as get().
     */
    public static FavouritesContract.Model proxyModel(
            FavouritesModule instance,
            MediaControllerProvider mediaControllerProvider,
            FavouritesItemFactory favouritesItemFactory,
            LiveSongProvider liveSongProvider,
            ArtManager artManager,
            ItunesProvider itunesProvider,
            FavouritesProvider favouritesProvider,
            FavouritesAnalyticsHelper favouritesAnalyticsHelper) {
        return Preconditions.checkNotNull(
                instance.model(
                        mediaControllerProvider,
                        favouritesItemFactory,
                        liveSongProvider,
                        artManager,
                        itunesProvider,
                        favouritesProvider,
                        favouritesAnalyticsHelper),
                "Cannot return null from a non-@Nullable @Provides method");
    }

}
