/*
 * Dagger Factory that builds a FavouritesItemFactory. It resolves Resources, ArtManager and
 * TimeProvider from their providers and passes them to FavouritesModule.favouritesItemFactory.
 * create() wires an instance for a component, while proxyFavouritesItemFactory calls the module
 * method directly with values already in hand. Both paths reject a null result with the same
 * message.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.core.time.TimeProvider;

/**
 * @see FavouritesModule
 */
public final class FavouritesModule_FavouritesItemFactoryFactory implements Factory<FavouritesItemFactory> {

    /**
     * Only the providers are stored, so each dependency is resolved when get() runs, not at
     * construction.
     */
    private final FavouritesModule module;
    private final Provider<Resources> resourcesProvider;
    private final Provider<ArtManager> artManagerProvider;
    private final Provider<TimeProvider> timeProvider;

    public FavouritesModule_FavouritesItemFactoryFactory(FavouritesModule module,
                                Provider<Resources> resourcesProvider,
                                Provider<ArtManager> artManagerProvider,
                                Provider<TimeProvider> timeProvider) {
        this.module = module;
        this.resourcesProvider = resourcesProvider;
        this.artManagerProvider = artManagerProvider;
        this.timeProvider = timeProvider;
    }

    @Override
    public FavouritesItemFactory get() {
        FavouritesItemFactory result =
                module.favouritesItemFactory(resourcesProvider.get(), artManagerProvider.get(),
                        timeProvider.get());

        return Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
    }

    public static FavouritesModule_FavouritesItemFactoryFactory create(
            FavouritesModule module,
            Provider<Resources> resourcesProvider,
            Provider<ArtManager> artManagerProvider,
            Provider<TimeProvider> timeProvider) {
        return new FavouritesModule_FavouritesItemFactoryFactory(module, resourcesProvider,
                artManagerProvider, timeProvider);
    }

    public static FavouritesItemFactory proxyFavouritesItemFactory(
            FavouritesModule instance,
            Resources resources,
            ArtManager artManager,
            TimeProvider timeProvider) {
        return Preconditions.checkNotNull(
                instance.favouritesItemFactory(resources, artManager, timeProvider),
                "Cannot return null from a non-@Nullable @Provides method");
    }

}
