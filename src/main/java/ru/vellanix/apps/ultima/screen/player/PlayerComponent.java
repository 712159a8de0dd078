/*
 * Dagger component, one per fragment scope, injecting PlayerFragment from PlayerModule's bindings.
 */
package ru.vellanix.apps.ultima.screen.player;

import dagger.Component;

import ru.vellanix.core.util.di.PerFragment;

@PerFragment
@Component(modules = PlayerModule.class)
interface PlayerComponent {
    void inject(PlayerFragment fragment);
}
