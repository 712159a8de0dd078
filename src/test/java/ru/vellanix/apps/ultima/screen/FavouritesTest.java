/*
 * Checks favourites and sharing on the player screen against the local radio-toolkit server. A
 * row's favourite button adds the song to the favourites repository and a second tap removes it.
 * The favourites screen lists stored songs or shows an empty state. Share offers the song on air
 * once. Without pro, both menu items only show a toast. setUp starts just the server and the host;
 * every test calls launch, which builds the activity that tearDown destroys. Pro is turned on
 * through a static PurchaseController switch, so tearDown switches it off to keep it from carrying
 * into later tests.
 */
package ru.vellanix.apps.ultima.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import io.reactivex.disposables.Disposable;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.host.Host;
import ru.vellanix.apps.ultima.host.Loopers;
import ru.vellanix.apps.ultima.host.RadioToolkitServer;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song;
import ru.vellanix.apps.ultima.providers.favorites.FavouritesRepository;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongObserver;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseController;
import ru.vellanix.core.time.ServerTimeProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class FavouritesTest {

    private Application mApp;
    private RadioToolkitServer mServer;
    private Host mHost;
    private ActivityController<PlayerActivity> mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = new RadioToolkitServer(RadioToolkitServer.PORT, Paths.get("stubs/data/playlist.json"));
        mHost = Host.start(mApp);
    }

    @After
    public void tearDown() {
        // The pro switch is static and outlives the activity, so it is reset before anything else
        // is torn down.
        PurchaseController.setProVersionIsEnabledOnEmulator(false);
        mActivity.pause().stop().destroy();
        mHost.stop();
        mServer.close();
    }

    @Test
    public void theFavouriteButtonAddsTheSongAndASecondTapRemovesIt() throws Exception {
        final RecyclerView list = launch();
        // Row 1 is Undertow, the newest song that is not on air.
        final View button = list.getChildAt(1).findViewById(R.id.playlist_item_favourite_button);

        button.performClick();
        // The button is looked up again from row 1 on every poll, so the check reads whatever view
        // the list shows at that position.
        Loopers.runUntil("a favourite", () -> list.getChildAt(1).findViewById(R.id.playlist_item_favourite_button).isActivated(), 10_000);
        // A fresh repository reads the same stored favourites, which shows the button's change was
        // persisted rather than only drawn.
        final List<RadioPlaylistItem> stored = storedFavourites();
        assertEquals(1, stored.size());
        assertEquals("Undertow", stored.get(0).getSong().getTitle());

        list.getChildAt(1).findViewById(R.id.playlist_item_favourite_button).performClick();
        Loopers.runUntil("no favourite", () -> !list.getChildAt(1).findViewById(R.id.playlist_item_favourite_button).isActivated(), 10_000);
        assertTrue(storedFavourites().isEmpty());
    }

    @Test
    public void theFavouritesScreenListsTheStoredSongsOrSaysThereAreNone() throws Exception {
        enablePro();
        // Stores a favourite with id 7 and blocks until it is saved, so the screen finds it when
        // it launches.
        new FavouritesRepository(mApp, ServerTimeProvider.getInstance())
                .addItem(new RadioPlaylistItem(7, new Date(), new Song("Mira Sol", "Paper Planes"))).blockingAwait();
        launch();

        final RecyclerView favourites = openFavourites();
        // Waits for the favourites list to become visible with exactly the one seeded song.
        Loopers.runUntil("the favourites", () -> favourites.getVisibility() == View.VISIBLE && favourites.getChildCount() == 1, 10_000);
        assertEquals("Paper Planes", ((TextView) favourites.getChildAt(0).findViewById(R.id.playlist_item_title)).getText().toString());
        assertTrue(favourites.getChildAt(0).findViewById(R.id.playlist_item_favourite_button).isActivated());

        // Removing the only favourite must switch the screen to its empty view.
        favourites.getChildAt(0).findViewById(R.id.playlist_item_favourite_button).performClick();
        final View empty = mActivity.get().findViewById(R.id.favourites_empty);
        Loopers.runUntil("the empty state", () -> empty.getVisibility() == View.VISIBLE, 10_000);
    }

    @Test
    public void shareOffersTheSongOnAir() throws Exception {
        enablePro();
        launch();

        // The share menu item starts a chooser. Running the looper for half a second lets that
        // start be recorded.
        shadowOf(mActivity.get()).clickMenuItem(R.id.share);
        Loopers.runFor(500);
        final Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listening to Kestrel - Glass House on Ultima radio", send.getStringExtra(Intent.EXTRA_TEXT));

        // The next song on air does not share again.
        mServer.addPlay("Mira Sol", "Northern Lights");
        // Subscribing to the live broadcast flowable pulls the new play from the server, so
        // Northern Lights becomes the on-air row. The subscription is disposed once that is seen.
        final Disposable update = LiveBroadcastSongObserver.asFlowable(mApp, false, true).subscribe();
        final RecyclerView list = mActivity.get().findViewById(R.id.playlist_recycler_view);
        Loopers.runUntil("the next song on air", () -> list.getChildAt(0).isActivated() && "Northern Lights"
                .equals(((TextView) list.getChildAt(0).findViewById(R.id.playlist_item_title)).getText().toString()), 20_000);
        update.dispose();
        Loopers.runFor(500);
        // No further activity was started, so the song change did not share again.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void withoutProFavouritesAndShareOnlyTellItIsAProFeature() throws Exception {
        launch();

        shadowOf(mActivity.get()).clickMenuItem(R.id.favourite);
        // The toast record is reset between the two clicks so the second check cannot pass on the
        // first toast.
        assertEquals("This is a PRO feature", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(mActivity.get()).clickMenuItem(R.id.share);
        assertEquals("This is a PRO feature", ShadowToast.getTextOfLatestToast());
        Loopers.runFor(500);
        // Without pro, neither menu item starts an activity.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * Builds the player and waits up to 20 seconds for six items, at least two laid-out rows
     * (tests use row 1) and the first row marked on air.
     */
    private RecyclerView launch() throws InterruptedException {
        mActivity = Robolectric.buildActivity(PlayerActivity.class).setup();
        final RecyclerView list = mActivity.get().findViewById(R.id.playlist_recycler_view);
        Loopers.runUntil("the playlist", () -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 1
                && list.getChildAt(0).isActivated(), 20_000);
        return list;
    }

    /** Opens the favourites from the menu, as the router asks the player activity to. */
    private RecyclerView openFavourites() throws InterruptedException {
        shadowOf(mActivity.get()).clickMenuItem(R.id.favourite);
        final Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The favourites menu starts the player activity again; passing that intent to newIntent
        // delivers it to the running instance, and the looper then runs briefly so the favourites
        // list is shown.
        mActivity.newIntent(intent);
        Loopers.runFor(100);
        return mActivity.get().findViewById(R.id.favourites_recycler_view);
    }

    private List<RadioPlaylistItem> storedFavourites() {
        return new FavouritesRepository(mApp, ServerTimeProvider.getInstance()).items().blockingFirst();
    }

    private static void enablePro() {
        // Pro is enabled by setting the emulator model name together with the switch, both before
        // the test launches the player.
        ShadowBuild.setModel("Android SDK built for x86");
        PurchaseController.setProVersionIsEnabledOnEmulator(true);
    }
}
