/*
 * Dagger Factory for PlayerContract.Model. It keeps the PlayerModule and one Provider per model
 * dependency, and get() resolves all eight and hands them to PlayerModule.model. create wraps the
 * same arguments in a new factory. proxyModel skips the providers for callers that already hold
 * instances. Both call paths reject a null model with NullPointerException.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.analytics.FavouritesAnalyticsHelper;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesProvider;
import ru.vellanix.apps.ultima.providers.itunes.ItunesProvider;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaControllerProvider;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;

public final class PlayerModule_ModelFactory implements Factory<PlayerContract.Model> {
  private final PlayerModule module;

  /**
   * Each Provider field matches one parameter of PlayerModule.model. The constructor and create
   * take them in that same order, so adding a model dependency means adding a field, a constructor
   * parameter and a get() argument in the same position.
   */
  private final Provider<MediaControllerProvider> mediaControllerProvider;

  private final Provider<RadioPlaylistProvider> radioPlaylistProvider;

  private final Provider<PlaylistItemFactory> playlistItemFactoryProvider;

  private final Provider<LiveSongProvider> liveSongProvider;

  private final Provider<ArtManager> artManagerProvider;

  private final Provider<ItunesProvider> itunesProvider;

  private final Provider<FavouritesProvider> favouritesProvider;

  private final Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider;

  public PlayerModule_ModelFactory(
      PlayerModule module,
      Provider<MediaControllerProvider> mediaControllerProvider,
      Provider<RadioPlaylistProvider> radioPlaylistProvider,
      Provider<PlaylistItemFactory> playlistItemFactoryProvider,
      Provider<LiveSongProvider> liveSongProvider,
      Provider<ArtManager> artManagerProvider,
      Provider<ItunesProvider> itunesProvider,
      Provider<FavouritesProvider> favouritesProvider,
      Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider) {
    this.module = module;
    this.mediaControllerProvider = mediaControllerProvider;
    this.radioPlaylistProvider = radioPlaylistProvider;
    this.playlistItemFactoryProvider = playlistItemFactoryProvider;
    this.liveSongProvider = liveSongProvider;
    this.artManagerProvider = artManagerProvider;
    this.itunesProvider = itunesProvider;
    this.favouritesProvider = favouritesProvider;
    this.favouritesAnalyticsHelperProvider = favouritesAnalyticsHelperProvider;
  }

  @Override
  public PlayerContract.Model get() {
    // Java evaluates arguments left to right, so dependencies are resolved in field order, from
    // the media controller provider to the favourites analytics helper. If one provider throws,
    // the later ones are never asked. No instance is kept, so each get() runs PlayerModule.model
    // again and builds a fresh PlayerModel.
    return Preconditions.checkNotNull(
        module.model(
            mediaControllerProvider.get(),
            radioPlaylistProvider.get(),
            playlistItemFactoryProvider.get(),
            liveSongProvider.get(),
            artManagerProvider.get(),
            itunesProvider.get(),
            favouritesProvider.get(),
            favouritesAnalyticsHelperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static counterpart of the constructor, taking the module and providers in the same order.
   */
  public static PlayerModule_ModelFactory create(
      PlayerModule module,
      Provider<MediaControllerProvider> mediaControllerProvider,
      Provider<RadioPlaylistProvider> radioPlaylistProvider,
      Provider<PlaylistItemFactory> playlistItemFactoryProvider,
      Provider<LiveSongProvider> liveSongProvider,
      Provider<ArtManager> artManagerProvider,
      Provider<ItunesProvider> itunesProvider,
      Provider<FavouritesProvider> favouritesProvider,
      Provider<FavouritesAnalyticsHelper> favouritesAnalyticsHelperProvider) {
    return new PlayerModule_ModelFactory(
        module,
        mediaControllerProvider,
        radioPlaylistProvider,
        playlistItemFactoryProvider,
        liveSongProvider,
        artManagerProvider,
        itunesProvider,
        favouritesProvider,
        favouritesAnalyticsHelperProvider);
  }

  /**
   * Passes already-built dependencies straight to the module, with playlistItemFactory before
   * liveSongProvider as in PlayerModule.model. The result goes through the same null check as
   * get().
   */
  public static PlayerContract.Model proxyModel(
      PlayerModule instance,
      MediaControllerProvider mediaControllerProvider,
      RadioPlaylistProvider radioPlaylistProvider,
      PlaylistItemFactory playlistItemFactory,
      LiveSongProvider liveSongProvider,
      ArtManager artManager,
      ItunesProvider itunesProvider,
      FavouritesProvider favouritesProvider,
      FavouritesAnalyticsHelper favouritesAnalyticsHelper) {
    return Preconditions.checkNotNull(
        instance.model(
            mediaControllerProvider,
            radioPlaylistProvider,
            playlistItemFactory,
            liveSongProvider,
            artManager,
            itunesProvider,
            favouritesProvider,
            favouritesAnalyticsHelper),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
