/*
 * Hosts the app's screens: it sets the layout, attaches MediaBrowserHelper to the activity
 * lifecycle, and lets a ScreenSwitcher fill the container and react to new intents.
 */
package ru.vellanix.apps.ultima.screen;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.providers.mediacontroller.MediaBrowserHelper;
import ru.vellanix.apps.ultima.router.ScreenSwitcher;

/**
 * The launcher: hosts the screens that ScreenSwitcher opens, and connects them to the music service.
 */
public final class PlayerActivity extends AppCompatActivity {

    private ScreenSwitcher mScreenSwitcher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getLifecycle().addObserver(MediaBrowserHelper.getInstance(this));
        mScreenSwitcher = new ScreenSwitcher(this, R.id.container);
        mScreenSwitcher.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIntent returns this intent, not the launching one, for
        // the switcher and any later reader.
        setIntent(intent);
        mScreenSwitcher.onNewIntent(intent);
    }
}
