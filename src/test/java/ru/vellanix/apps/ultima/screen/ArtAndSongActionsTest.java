/*
 * Drives the player screen under Robolectric with native graphics, backed by a local radio-toolkit
 * server and an ITunesServer. It checks two things: the art of the song on air tints the window
 * while each row loads its own art, and a row's actions button starts the actions screen with a
 * link only when the iTunes lookup answers in time. setUp starts the servers and the host before
 * building the activity, then waits for the six-row playlist with its first row marked on air.
 * tearDown closes them in reverse order. The tests switch the ITunesServer's delay and failure
 * settings to choose which lookup outcome the app sees.
 */
package ru.vellanix.apps.ultima.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.host.Host;
import ru.vellanix.apps.ultima.host.ITunesServer;
import ru.vellanix.apps.ultima.host.Loopers;
import ru.vellanix.apps.ultima.host.RadioToolkitServer;
import ru.vellanix.apps.ultima.screen.actionswithsong.ActionsWithSongActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class ArtAndSongActionsTest {

    private Application mApp;
    private RadioToolkitServer mRadioToolkit;
    private ITunesServer mITunes;
    private Host mHost;
    private ActivityController<PlayerActivity> mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mRadioToolkit = new RadioToolkitServer(RadioToolkitServer.PORT, Paths.get("stubs/data/playlist.json"));
        // The ITunesServer is built from a catalogue file, a PKCS#12 keystore file and that
        // keystore's password.
        mITunes = new ITunesServer(Paths.get("stubs/data/itunes.json"), Paths.get("stubs/itunes-stub.p12"), "stubpass".toCharArray());
        mHost = Host.start(mApp);
        mActivity = Robolectric.buildActivity(PlayerActivity.class).setup();
        mList = mActivity.get().findViewById(R.id.playlist_recycler_view);
        // Waits up to 20 seconds until more than three rows are laid out, so the art test can find
        // several rows, including the Cold Coffee row.
        Loopers.runUntil("the playlist", () -> mList.getAdapter().getItemCount() == 6 && mList.getChildCount() > 3
                && mList.getChildAt(0).isActivated(), 20_000);
    }

    @After
    public void tearDown() {
        mActivity.pause().stop().destroy();
        mHost.stop();
        mITunes.close();
        mRadioToolkit.close();
    }

    @Test
    public void theArtOfTheSongOnAirColoursTheScreenAndRowsShowTheirArt() throws Exception {
        final View decor = mActivity.get().getWindow().getDecorView();
        // The art of Kestrel - Glass House is red (#C62828); the palette takes a near shade of it.
        Loopers.runUntil("the art's colour", () -> isNear(color(decor.getBackground()), 0xFFC62828), 20_000);
        // Rows ask for their art at 48x48. The three catalogued songs map to art 0, 1 and 2.
        Loopers.runUntil("the rows' art", () -> mITunes.requests().contains("/art/0/48x48bb.png")
                && mITunes.requests().contains("/art/1/48x48bb.png") && mITunes.requests().contains("/art/2/48x48bb.png"), 20_000);
        // Northbound - Cold Coffee is not in the catalogue: its row keeps the placeholder.
        assertEquals(3, mITunes.requests().stream().filter(path -> path.endsWith("48x48bb.png")).count());
        final SimpleDraweeView art = rowOf("Cold Coffee").findViewById(R.id.playlist_item_art);
        Loopers.runUntil("the placeholder", () -> art.getHierarchy().hasImage(), 20_000);
    }

    @Test
    public void theActionsButtonOpensTheSongsActionsWithItsLinkOrWithoutOne() throws Exception {
        assertEquals("https://music.example/kestrel/glass-house", actionsOfFirstRow().getStringExtra("url"));

        // With the lookup delayed by 3 seconds, the actions screen is still started, but without a
        // url, so the app does not wait for that answer.
        mITunes.setDelayMs(3_000);
        assertNull(actionsOfFirstRow().getStringExtra("url"));

        mITunes.setDelayMs(0);
        // A failing lookup also gives an intent without a url. That intent is then used to build
        // the actions screen.
        mITunes.setFailing(true);
        final Intent actions = actionsOfFirstRow();
        assertNull(actions.getStringExtra("url"));

        final ActionsWithSongActivity screen = Robolectric.buildActivity(ActionsWithSongActivity.class, actions).setup().get();
        assertEquals("Kestrel - Glass House", ((TextView) screen.findViewById(R.id.song_name)).getText().toString());
        // Without a url the actions screen hides its iTunes button, while the song name still
        // comes from the intent's artist and song.
        assertEquals(View.GONE, screen.findViewById(R.id.itunes_button).getVisibility());
    }

    /**
     * Clicks the first row's actions button and polls for up to 20 seconds until an activity is
     * started. The one-element array lets the lambda hand that intent out. It then checks that the
     * intent targets ActionsWithSongActivity and carries Kestrel and Glass House.
     */
    private Intent actionsOfFirstRow() throws InterruptedException {
        mList.getChildAt(0).findViewById(R.id.playlist_item_actions_button).performClick();
        final Intent[] started = new Intent[1];
        Loopers.runUntil("the actions screen", () -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null, 20_000);
        assertTrue(started[0].getComponent().getClassName().equals(ActionsWithSongActivity.class.getName()));
        assertEquals("Kestrel", started[0].getStringExtra("artist"));
        assertEquals("Glass House", started[0].getStringExtra("song"));
        return started[0];
    }

    /**
     * Searches only the rows currently laid out, matching on a title that contains the text. It
     * throws AssertionError when no row matches.
     */
    private View rowOf(String title) {
        for (int i = 0; i < mList.getChildCount(); i++) {
            final TextView rowTitle = mList.getChildAt(i).findViewById(R.id.playlist_item_title);
            if (rowTitle.getText().toString().contains(title)) {
                return mList.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + title);
    }

    /**
     * Compares only the red, green and blue channels, ignoring alpha, and each must differ by less
     * than 16. For example, 0xFFB83030 against 0xFFC62828 differs by 14 in red, 8 in green and 8
     * in blue, so it counts as near.
     */
    private static boolean isNear(int color, int other) {
        return Math.abs(((color >> 16) & 0xFF) - ((other >> 16) & 0xFF)) < 16
                && Math.abs(((color >> 8) & 0xFF) - ((other >> 8) & 0xFF)) < 16
                && Math.abs((color & 0xFF) - (other & 0xFF)) < 16;
    }

    /**
     * A background that is not a ColorDrawable gives 0. That is not near the red, so the wait
     * keeps going until a colour is set.
     */
    private static int color(Drawable drawable) {
        return drawable instanceof ColorDrawable ? ((ColorDrawable) drawable).getColor() : 0;
    }
}
