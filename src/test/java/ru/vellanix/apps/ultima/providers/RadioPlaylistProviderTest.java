/*
 * Tests the radio playlist provider against a local RadioToolkitServer seeded from a JSON
 * playlist. Each test runs an update, adds plays on the server, then updates again and checks the
 * merged list. update() blocks until the provider's update completes and then takes the first list
 * it emits, so the tests run synchronously. ids() gathers the played-song ids into a set, so a set
 * as large as the list shows that no play appears twice.
 */
package ru.vellanix.apps.ultima.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.vellanix.apps.ultima.host.RadioToolkitServer;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

@RunWith(RobolectricTestRunner.class)
public class RadioPlaylistProviderTest {

    private RadioToolkitServer mServer;
    private RadioPlaylistProvider mProvider;

    @Before
    public void setUp() throws Exception {
        mServer = new RadioToolkitServer(RadioToolkitServer.PORT, Paths.get("stubs/data/playlist.json"));
        mProvider = UltimaProvidersFactory.getInstance(RuntimeEnvironment.getApplication()).getRadioPlaylistProvider();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    @Test
    public void newPlaysArePagedInOnTopWithoutDuplicates() {
        // The seeded playlist yields six plays, which is the base the later counts add to.
        assertEquals(6, update().size());
        for (int i = 1; i <= 25; i++) {
            mServer.addPlay("Artist " + i, "Song " + i);
        }

        final List<RadioPlaylistItem> items = update();

        // 6 seeded plays plus 25 new ones give 31. The new plays sit on top, newest first: Song 25
        // is at index 0 and Song 1 at index 24. The newest seeded song, Glass House, follows at
        // index 25.
        assertEquals(31, items.size());
        assertEquals("Song 25", items.get(0).getSong().getTitle());
        assertEquals("Song 1", items.get(24).getSong().getTitle());
        assertEquals("Glass House", items.get(25).getSong().getTitle());
        assertEquals(31, ids(items).size());
        // 25 new plays are more than one page of 20, so the provider has to ask for a second page
        // at offset 20. The server's request log is the failure message.
        assertTrue(mServer.requests().toString(), mServer.requests().contains("/station/57fce59affdee3c6f2a60bb0/playlist/?offset=20&count=20"));
    }

    @Test
    public void theListKeepsTheNewestHundred() {
        update();
        for (int i = 1; i <= 120; i++) {
            mServer.addPlay("Artist " + i, "Song " + i);
        }

        final List<RadioPlaylistItem> items = update();

        // 6 seeded plays plus 120 new ones make 126, which is cut to the newest 100: Song 120 down
        // to Song 21. All seeded plays and Songs 1 to 20 drop out.
        assertEquals(100, items.size());
        assertEquals(100, ids(items).size());
        assertEquals("Song 120", items.get(0).getSong().getTitle());
        assertEquals("Song 21", items.get(99).getSong().getTitle());
    }

    private List<RadioPlaylistItem> update() {
        mProvider.updateLastItems().blockingAwait();
        return mProvider.lastItems().blockingFirst();
    }

    private static Set<Long> ids(List<RadioPlaylistItem> items) {
        final Set<Long> ids = new HashSet<>();
        for (RadioPlaylistItem item : items) {
            ids.add(item.getPlayedSongId());
        }
        return ids;
    }
}
