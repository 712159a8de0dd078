/*
 * Checks the player screen against the local radio-toolkit server. The playlist shows newest
 * first, with only the song on air activated. The go-pro button opens the purchase screen. The
 * info menu's link sheet and the action button open their web addresses. setUp starts the server
 * and the host, each test builds its own activity, and tearDown destroys the activity only when a
 * test built one.
 */
package ru.vellanix.apps.ultima.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.host.Host;
import ru.vellanix.apps.ultima.host.Loopers;
import ru.vellanix.apps.ultima.host.RadioToolkitServer;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseSubscriptionActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private RadioToolkitServer mServer;
    private Host mHost;
    private ActivityController<PlayerActivity> mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = new RadioToolkitServer(RadioToolkitServer.PORT, Paths.get("stubs/data/playlist.json"));
        mHost = Host.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (mActivity != null) {
            mActivity.pause().stop().destroy();
        }
        mHost.stop();
        mServer.close();
    }

    @Test
    public void launcherShowsThePlaylistNewestFirstWithTheSongOnAirMarked() throws Exception {
        mActivity = Robolectric.buildActivity(PlayerActivity.class).setup();
        final RecyclerView list = mActivity.get().findViewById(R.id.playlist_recycler_view);
        // The adapter may still be null right after setup, so it is checked before counting. The
        // wait lasts up to 20 seconds.
        Loopers.runUntil("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6
                && list.getChildCount() > 0 && list.getChildAt(0).isActivated(), 20_000);

        final View first = list.getChildAt(0);
        assertEquals("Glass House", text(first, R.id.playlist_item_title));
        assertEquals("Kestrel", text(first, R.id.playlist_item_subtitle));
        // The play time is two-digit hours and minutes, such as 09:41.
        assertTrue(text(first, R.id.playlist_item_time).matches("\\d\\d:\\d\\d"));
        assertEquals("Undertow", text(list.getChildAt(1), R.id.playlist_item_title));
        // Only the on-air row is activated, so the second row must not be.
        assertTrue(!list.getChildAt(1).isActivated());
    }

    @Test
    public void goProOpensThePurchaseScreen() throws Exception {
        mActivity = Robolectric.buildActivity(PlayerActivity.class).setup();

        mActivity.get().findViewById(R.id.gopro_button).performClick();

        // The click starts the purchase screen at once, so the started intent is read without
        // running the looper.
        assertEquals(PurchaseSubscriptionActivity.class.getName(),
                shadowOf(mActivity.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStationLinksAndTheActionButtonOpenTheirUrls() throws Exception {
        mActivity = Robolectric.buildActivity(PlayerActivity.class).setup();

        shadowOf(mActivity.get()).clickMenuItem(R.id.info);
        // The info menu opens a dialog. The first child of its content view holds the rows: a
        // header, a Website label, then a row whose click starts a VIEW intent for the contacts
        // address.
        final ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        final ViewGroup rows = (ViewGroup) sheet.getChildAt(0);
        assertEquals("Station links", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Website", ((TextView) rows.getChildAt(1)).getText().toString());
        rows.getChildAt(2).performClick();
        final Intent link = shadowOf(mActivity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://radio.example/contacts", link.getDataString());

        // The action button's label and address come from the station; its click opens the site's
        // root address.
        final TextView actionButton = mActivity.get().findViewById(R.id.action_button);
        assertEquals("Visit our site", actionButton.getText().toString());
        actionButton.performClick();
        assertEquals("https://radio.example/", shadowOf(mActivity.get()).getNextStartedActivity().getDataString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
