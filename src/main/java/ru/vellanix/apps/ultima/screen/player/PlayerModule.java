/*
 * Supplies the player screen's object graph to Dagger, starting from the fragment and view given
 * to the constructor. Nearly every other binding is derived from the fragment. Its activity's
 * application context feeds the resources, playlist, time, iTunes, favourites, live-song and
 * shared-text bindings. Several of those come from UltimaProvidersFactory.getInstance rather than
 * being built here. The model is assembled from these providers plus a PlaylistItemFactory, and
 * the presenter joins the view, model, router and shared-text provider. Every binding except the
 * activity is marked @PerFragment.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.Context;
import android.content.res.Resources;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.backends.pipeline.Fresco;

import dagger.Provides;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.FragmentMediaControllerProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.providers.sharedtext.SharedTextProvider;
import ru.vellanix.apps.ultima.providers.sharedtext.UltimaSharedTextProvider;
import ru.vellanix.apps.ultima.router.MainRouter;
import ru.vellanix.apps.ultima.router.UltimaMainRouter;
import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorSchemeFactory;
import ru.vellanix.apps.ultima.screen.player.colorscheme.UltimaColorSchemeFactory;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;
import ru.vellanix.apps.ultima.utils.FrescoImageHelper;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.di.PerFragment;

@dagger.Module
final class PlayerModule {

    /**
     * Both fields are set once in the constructor and handed out unchanged by fragment() and
     * view().
     */
    private final Fragment mFragment;
    private final PlayerContract.View mView;

    public PlayerModule(@NonNull Fragment fragment, @NonNull PlayerContract.View view) {
        Assertions.throwIfNull(fragment, view);
        mFragment = fragment;
        mView = view;
    }

    @PerFragment
    @Provides
    @NonNull
    PlayerContract.View view() {
        return mView;
    }

    @PerFragment
    @Provides
    @NonNull
    PlayerContract.Presenter presenter(@NonNull PlayerContract.View view,
                                       @NonNull PlayerContract.Model model,
                                       @NonNull MainRouter router,
                                       @NonNull SharedTextProvider sharedTextProvider) {
        Assertions.throwIfNull(view, model, router);
        return new PlayerPresenter(view, model, router, sharedTextProvider);
    }

    @PerFragment
    @Provides
    @NonNull
    PlayerContract.Model model(@NonNull MediaControllerProvider mediaControllerProvider,
                               @NonNull RadioPlaylistProvider radioPlaylistProvider,
                               @NonNull PlaylistItemFactory playlistItemFactory,
                               @NonNull LiveSongProvider liveSongProvider,
                               @NonNull ArtManager artManager,
                               @NonNull ItunesProvider itunesProvider,
                               @NonNull FavouritesProvider favouritesProvider,
                               @NonNull FavouritesAnalyticsHelper favouritesAnalyticsHelper) {
        // PlayerModel's constructor takes liveSongProvider before playlistItemFactory, the reverse
        // of this method's parameter order, so keep the two swapped when editing the call below.
        Assertions.throwIfNull(mediaControllerProvider, radioPlaylistProvider, playlistItemFactory, liveSongProvider, artManager);
        Assertions.throwIfNull(itunesProvider, favouritesProvider, favouritesAnalyticsHelper);
        return new PlayerModel(mediaControllerProvider, radioPlaylistProvider, liveSongProvider, playlistItemFactory,
                artManager, itunesProvider, favouritesProvider, favouritesAnalyticsHelper);
    }

    @PerFragment
    @Provides
    @NonNull
    PlaylistItemFactory playlistItemFactory(@NonNull Resources resources,
                                            @NonNull ArtManager artProvider,
                                            @NonNull TimeProvider timeProvider) {
        Assertions.throwIfNull(resources, artProvider, timeProvider);
        // The capacity of 200 counts entries, because LruCache's default sizeOf is 1 per entry.
        // Putting a 201st art URI evicts the least recently used one. A new cache is made on each
        // call, so cached URIs live only as long as the PlaylistItemFactory that owns it.
        LruCache<Long, ArtUri> artUriLruCache = new LruCache<>(200);
        return new PlaylistItemFactory(resources, artProvider, timeProvider, artUriLruCache);
    }

    @PerFragment
    @Provides
    @NonNull
    MediaControllerProvider MediaControllerProvider(@NonNull Fragment fragment) {
        Assertions.throwIfNull(fragment);
        // Built around the fragment itself, not the application context.
        return new FragmentMediaControllerProvider(fragment);
    }

    @PerFragment
    @Provides
    @NonNull
    Fragment fragment() {
        return mFragment;
    }

    @PerFragment
    @Provides
    @NonNull
    LiveSongProvider LiveSongProvider(@NonNull Context appContext) {
        Assertions.throwIfNull(appContext);
        return new LiveSongProvider(appContext);
    }

    @PerFragment
    @Provides
    @NonNull
    ColorizationHelper colorizationHelper(@NonNull FrescoImageHelper imageHelper,
                                          @NonNull ColorSchemeFactory colorSchemeFactory) {
        Assertions.throwIfNull(imageHelper, colorSchemeFactory);
        return new ColorizationHelper(imageHelper, colorSchemeFactory);
    }

    @PerFragment
    @Provides
    @NonNull
    ColorSchemeFactory colorSchemeFactory() {
        return new UltimaColorSchemeFactory();
    }

    @PerFragment
    @Provides
    @NonNull
    FrescoImageHelper frescoImageHelper() {
        // Reads Fresco's global image pipeline, so Fresco must already be initialized when this
        // binding is first requested.
        return new FrescoImageHelper(Fresco.getImagePipeline());
    }

    @PerFragment
    @Provides
    @NonNull
    Resources resources(@NonNull Context appContext) {
        return appContext.getResources();
    }

    @PerFragment
    @Provides
    @NonNull
    Context appContext() {
        // Needs the fragment to be attached when first requested, because getActivity() returns
        // null otherwise. Bindings built from this context reference the application, not the
        // activity.
        return fragment().getActivity().getApplicationContext();
    }

    @PerFragment
    @Provides
    @NonNull
    RadioPlaylistProvider radioPlaylistProvider(@NonNull Context appContext) {
        Assertions.throwIfNull(appContext);
        // The playlist, time, iTunes and favourites providers are all taken from
        // UltimaProvidersFactory.getInstance with the application context instead of being
        // constructed here.
        return UltimaProvidersFactory.getInstance(appContext).getRadioPlaylistProvider();
    }

    @PerFragment
    @Provides
    @NonNull
    ArtManager artManager() {
        // Unlike its siblings, this binding passes the fragment's own context rather than the
        // application context from appContext().
        return UltimaProvidersFactory.getInstance(fragment().getContext()).getArtManager();
    }

    @PerFragment
    @Provides
    @NonNull
    TimeProvider timeProvider(@NonNull Context appContext) {
        Assertions.throwIfNull(appContext);
        return UltimaProvidersFactory.getInstance(appContext).getTimeProvider();
    }

    @PerFragment
    @Provides
    @NonNull
    ItunesProvider itunesProvider(@NonNull Context appContext) {
        Assertions.throwIfNull(appContext);
        return UltimaProvidersFactory.getInstance(appContext).getItunesProvider();
    }

    @PerFragment
    @Provides
    @NonNull
    MainRouter router(@NonNull FragmentActivity activity) {
        Assertions.throwIfNull(activity);
        // The router is obtained with the activity, so it depends on the activity the fragment is
        // attached to when the router is first requested.
        return UltimaMainRouter.getInstance(activity);
    }

    @Provides
    @NonNull
    FragmentActivity activity(@NonNull Fragment fragment) {
        Assertions.throwIfNull(fragment);
        return fragment.getActivity();
    }

    @PerFragment
    @Provides
    @NonNull
    SharedTextProvider sharedTextProvider(@NonNull Context context) {
        Assertions.throwIfNull(context);
        return new UltimaSharedTextProvider(context);
    }

    @PerFragment
    @Provides
    @NonNull
    FavouritesProvider favouritesProvider(@NonNull Context applicationContext) {
        Assertions.throwIfNull(applicationContext);
        return UltimaProvidersFactory.getInstance(applicationContext).getFavouritesProvider();
    }

    @PerFragment
    @Provides
    @NonNull
    FavouritesAnalyticsHelper mFavouritesAnalyticsHelper() {
        return new FavouritesAnalyticsHelper();
    }
}
