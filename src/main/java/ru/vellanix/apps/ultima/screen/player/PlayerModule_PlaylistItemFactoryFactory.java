/*
 * Dagger Factory for PlaylistItemFactory. get() resolves Resources, ArtManager and TimeProvider in
 * that order and passes them to PlayerModule.playlistItemFactory, which also creates the 200-entry
 * art URI cache.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItemFactory;
import ru.vellanix.core.time.TimeProvider;

public final class PlayerModule_PlaylistItemFactoryFactory implements Factory<PlaylistItemFactory> {
  private final PlayerModule module;

  private final Provider<Resources> resourcesProvider;

  private final Provider<ArtManager> artManagerProvider;

  private final Provider<TimeProvider> timeProvider;

  public PlayerModule_PlaylistItemFactoryFactory(
      PlayerModule module,
      Provider<Resources> resourcesProvider,
      Provider<ArtManager> artManagerProvider,
      Provider<TimeProvider> timeProvider) {
    this.module = module;
    this.resourcesProvider = resourcesProvider;
    this.artManagerProvider = artManagerProvider;
    this.timeProvider = timeProvider;
  }

  @Override
  public PlaylistItemFactory get() {
    // No instance is kept, so each get() yields a new PlaylistItemFactory with its own empty
    // LruCache. A null result throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.playlistItemFactory(
            resourcesProvider.get(),
            artManagerProvider.get(),
            timeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PlayerModule_PlaylistItemFactoryFactory create(
      PlayerModule module,
      Provider<Resources> resourcesProvider,
      Provider<ArtManager> artManagerProvider,
      Provider<TimeProvider> timeProvider) {
    return new PlayerModule_PlaylistItemFactoryFactory(
        module, resourcesProvider, artManagerProvider, timeProvider);
  }

  /**
   * For callers that already hold the three dependencies. The ArtManager goes into the artProvider
   * position the module method expects, under the same null check.
   */
  public static PlaylistItemFactory proxyPlaylistItemFactory(
      PlayerModule instance,
      Resources resources,
      ArtManager artProvider,
      TimeProvider timeProvider) {
    return Preconditions.checkNotNull(
        instance.playlistItemFactory(resources, artProvider, timeProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
