package ru.vellanix.apps.ultima.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.nio.file.Paths;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.host.Host;
import ru.vellanix.apps.ultima.host.Loopers;
import ru.vellanix.apps.ultima.host.RadioToolkitServer;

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
        Loopers.runUntil("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6
                && list.getChildCount() > 0 && list.getChildAt(0).isActivated(), 20_000);

        final View first = list.getChildAt(0);
        assertEquals("Glass House", text(first, R.id.playlist_item_title));
        assertEquals("Kestrel", text(first, R.id.playlist_item_subtitle));
        assertTrue(text(first, R.id.playlist_item_time).matches("\\d\\d:\\d\\d"));
        assertEquals("Undertow", text(list.getChildAt(1), R.id.playlist_item_title));
        assertTrue(!list.getChildAt(1).isActivated());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
