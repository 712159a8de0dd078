/*
 * Dagger component that builds one favourites fragment's dependencies from FavouritesModule.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import dagger.Component;

import ru.vellanix.core.util.di.PerFragment;

@PerFragment
@Component(modules = FavouritesModule.class)
interface FavouritesComponent {
    void inject(FavouritesFragment fragment);
}
