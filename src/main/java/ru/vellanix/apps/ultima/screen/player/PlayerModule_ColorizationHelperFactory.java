/*
 * Dagger Factory for the ColorizationHelper binding. It holds the module and the providers of its
 * two inputs, and on each get() it resolves the FrescoImageHelper and then the ColorSchemeFactory
 * before calling PlayerModule.colorizationHelper.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorSchemeFactory;
import ru.vellanix.apps.ultima.utils.FrescoImageHelper;

public final class PlayerModule_ColorizationHelperFactory implements Factory<ColorizationHelper> {
  private final PlayerModule module;

  private final Provider<FrescoImageHelper> frescoImageHelperProvider;

  private final Provider<ColorSchemeFactory> colorSchemeFactoryProvider;

  public PlayerModule_ColorizationHelperFactory(
      PlayerModule module,
      Provider<FrescoImageHelper> frescoImageHelperProvider,
      Provider<ColorSchemeFactory> colorSchemeFactoryProvider) {
    this.module = module;
    this.frescoImageHelperProvider = frescoImageHelperProvider;
    this.colorSchemeFactoryProvider = colorSchemeFactoryProvider;
  }

  @Override
  public ColorizationHelper get() {
    // Caches nothing: each call builds a new ColorizationHelper. A null result from the module
    // throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.colorizationHelper(frescoImageHelperProvider.get(), colorSchemeFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static PlayerModule_ColorizationHelperFactory create(
      PlayerModule module,
      Provider<FrescoImageHelper> frescoImageHelperProvider,
      Provider<ColorSchemeFactory> colorSchemeFactoryProvider) {
    return new PlayerModule_ColorizationHelperFactory(
        module, frescoImageHelperProvider, colorSchemeFactoryProvider);
  }

  /**
   * Calls the module method directly with already-resolved instances, skipping the stored
   * providers, under the same non-null check.
   */
  public static ColorizationHelper proxyColorizationHelper(
      PlayerModule instance,
      FrescoImageHelper imageHelper,
      ColorSchemeFactory colorSchemeFactory) {
    return Preconditions.checkNotNull(
        instance.colorizationHelper(imageHelper, colorSchemeFactory),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
