/*
 * Supplies the Dagger graph for the favourites screen. The fragment and view given to the
 * constructor are returned as they are, and every other dependency is built from them. The graph
 * ends in a FavouritesPresenter made from the view, a FavouritesModel and a MainRouter. The model
 * uses a media controller tied to the fragment, an item factory, and shared providers fetched
 * through UltimaProvidersFactory. Every binding except the activity is scoped @PerFragment, so a
 * component of that scope builds each one once and reuses it.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.content.Context;
import android.content.res.Resources;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dagger.Module;
import dagger.Provides;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.FragmentMediaControllerProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.router.UltimaMainRouter;
import ru.vellanix.apps.ultima.screen.favourites.FavouritesContract.Model;
import ru.vellanix.apps.ultima.screen.favourites.FavouritesContract.Presenter;
import ru.vellanix.apps.ultima.screen.favourites.FavouritesContract.View;
import ru.vellanix.apps.ultima.screen.player.LiveSongProvider;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.di.PerFragment;

import static ru.vellanix.core.util.Assertions.throwIfNull;

@Module
final class FavouritesModule {

    /**
     * Set once by the constructor, which rejects null for either, and handed out by fragment() and
     * view().
     */
    private final Fragment mFragment;
    private final View mView;

    public FavouritesModule(@NonNull Fragment fragment, @NonNull View view) {
        throwIfNull(fragment, view);
        mFragment = fragment;
        mView = view;
    }

    @Provides
    @PerFragment
    @NonNull
    View view() {
        return mView;
    }

    /**
     * The presenter receives the same scoped view instance that view() returns, together with the
     * scoped model and router.
     */
    @Provides
    @PerFragment
    @NonNull
    Presenter presenter(@NonNull View view, @NonNull Model model, @NonNull MainRouter router) {
        throwIfNull(view, model, router);
        return new FavouritesPresenter(view, model, router);
    }

    /**
     * Null checks are split over two calls covering all seven arguments. FavouritesModel takes
     * liveSongProvider before favouritesItemFactory, which is a different order from this
     * parameter list.
     */
    @Provides
    @PerFragment
    @NonNull
    Model model(@NonNull MediaControllerProvider mediaControllerProvider,
                @NonNull FavouritesItemFactory favouritesItemFactory,
                @NonNull LiveSongProvider liveSongProvider, @NonNull ArtManager artManager,
                @NonNull ItunesProvider itunesProvider,
                @NonNull FavouritesProvider favouritesProvider,
                @NonNull FavouritesAnalyticsHelper favouritesAnalyticsHelper) {

        throwIfNull(mediaControllerProvider, favouritesItemFactory, liveSongProvider, artManager,
                itunesProvider);
        throwIfNull(favouritesProvider, favouritesAnalyticsHelper);
        return new FavouritesModel(mediaControllerProvider, liveSongProvider,
                favouritesItemFactory, artManager, itunesProvider, favouritesProvider,
                favouritesAnalyticsHelper);
    }

    /**
     * Each item factory gets a new LruCache of ArtUri values keyed by Long. A plain LruCache
     * counts each entry as size one, so this cache holds at most 200 entries. Because the binding
     * is per-fragment, the cache is shared by everything that uses this component.
     */
    @Provides
    @PerFragment
    @NonNull
    FavouritesItemFactory favouritesItemFactory(@NonNull Resources resources,
                                                @NonNull ArtManager artManager,
                                                @NonNull TimeProvider timeProvider) {
        throwIfNull(resources, artManager, timeProvider);
        return new FavouritesItemFactory(
                resources,
                artManager,
                timeProvider,
                new LruCache<Long, ArtUri>(200)
        );
    }

    /**
     * The media controller provider is bound to the fragment from fragment(), not to its activity.
     */
    @Provides
    @PerFragment
    @NonNull
    MediaControllerProvider MediaControllerProvider(@NonNull Fragment fragment) {
        throwIfNull(fragment);
        return new FragmentMediaControllerProvider(fragment);
    }

    @Provides
    @PerFragment
    @NonNull
    Fragment fragment() {
        return mFragment;
    }

    @Provides
    @PerFragment
    @NonNull
    LiveSongProvider LiveSongProvider(@NonNull Context context) {
        throwIfNull(context);
        return new LiveSongProvider(context);
    }

    /**
     * Resources come from the application context that appContext() binds.
     */
    @Provides
    @PerFragment
    @NonNull
    Resources resources(@NonNull Context context) {
        return context.getResources();
    }

    /**
     * Every Context parameter in this module resolves here, so the providers and LiveSongProvider
     * receive the application context. It reads the fragment's activity, so the fragment must be
     * attached when this is first requested.
     */
    @Provides
    @PerFragment
    @NonNull
    Context appContext() {
        return fragment().getActivity().getApplicationContext();
    }

    /**
     * Unlike the other UltimaProvidersFactory lookups, this one passes the fragment's own context
     * instead of the injected application context.
     */
    @Provides
    @PerFragment
    @NonNull
    ArtManager artManager() {
        return UltimaProvidersFactory.getInstance(fragment().getContext())
                .getArtManager();
    }

    @Provides
    @PerFragment
    @NonNull
    TimeProvider timeProvider(@NonNull Context context) {
        throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context)
                .getTimeProvider();
    }

    @Provides
    @PerFragment
    @NonNull
    ItunesProvider itunesProvider(@NonNull Context context) {
        throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context)
                .getItunesProvider();
    }

    /**
     * The router is taken from UltimaMainRouter.getInstance for the host activity rather than
     * built here.
     */
    @Provides
    @PerFragment
    @NonNull
    MainRouter router(@NonNull FragmentActivity activity) {
        throwIfNull(activity);
        return UltimaMainRouter.getInstance(activity);
    }

    /**
     * This binding is not scoped, so each request calls fragment.getActivity() again and returns
     * the fragment's current host.
     */
    @Provides
    @NonNull
    FragmentActivity activity(@NonNull Fragment fragment) {
        throwIfNull(fragment);
        return fragment.getActivity();
    }

    @Provides
    @PerFragment
    @NonNull
    FavouritesProvider favouritesProvider(@NonNull Context context) {
        throwIfNull(context);
        return UltimaProvidersFactory.getInstance(context)
                .getFavouritesProvider();
    }

    /**
     * The analytics helper takes no arguments; one is created for each component scope.
     */
    @Provides
    @PerFragment
    @NonNull
    FavouritesAnalyticsHelper favouritesAnalyticsHelper() {
        return new FavouritesAnalyticsHelper();
    }

}
