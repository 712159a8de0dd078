/*
 * Covers parts of the player around MusicBrowserService: the quick-settings tile, the sleep timer,
 * the command router and media browsing. Each test gets a stub stream server, a started Host and a
 * controller on the service's session. The tile test checks that the tile's state follows playback
 * and that its clicks toggle the live stream, including a click made while it is still connecting.
 * The sleep tests schedule pauses by server time and read them back through SleepTimer across
 * service restarts. The last two tests check that unknown commands fail and that only this app may
 * browse, with a search starting the live stream.
 */
package ru.vellanix.apps.ultima.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.os.Process;
import android.service.quicksettings.Tile;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import ru.vellanix.apps.ultima.host.Host;
import ru.vellanix.apps.ultima.host.Loopers;
import ru.vellanix.apps.ultima.host.StreamServer;
import ru.vellanix.apps.ultima.player.sleeptimer.SleepTimer;
import ru.vellanix.apps.ultima.tile.UltimaTileService;
import ru.vellanix.core.time.ServerTimeProvider;

@RunWith(RobolectricTestRunner.class)
public class TileSleepAndBrowsingTest {

    private StreamServer mStream;
    private Application mApp;
    private Host mHost;
    private MediaControllerCompat mController;

    @Before
    public void setUp() throws Exception {
        mStream = new StreamServer();
        mApp = RuntimeEnvironment.getApplication();
        mHost = Host.start(mApp);
        mController = new MediaControllerCompat(mApp, mHost.service(MusicBrowserService.class).getSessionToken());
    }

    @After
    public void tearDown() {
        mHost.stop();
        mStream.close();
    }

    @Test
    public void theTileFollowsPlaybackAndItsClickToggles() throws Exception {
        // The tile service is created by Robolectric, so onStartListening and onClick are called
        // by hand in place of the system.
        final UltimaTileService tileService = Robolectric.buildService(UltimaTileService.class).create().get();
        final Tile tile = tileService.getQsTile();
        // Starting from STATE_UNAVAILABLE means that reaching STATE_INACTIVE shows the service
        // updated the tile.
        tile.setState(Tile.STATE_UNAVAILABLE);
        tileService.onStartListening();
        // Connected to the music service, the tile shows that nothing plays.
        Loopers.runUntil("an inactive tile", () -> tile.getState() == Tile.STATE_INACTIVE, 10_000);

        tileService.onClick();
        Loopers.runUntil("an active tile", () -> tile.getState() == Tile.STATE_ACTIVE, 20_000);
        // Besides the active look, the playing media id must be the live one and the stream stub
        // must have been asked for it.
        Loopers.runUntil("the live stream", () -> MusicContentHelper.isLive(MusicContentHelper.getMediaId(mController))
                && mStream.requests().contains("/live"), 20_000);

        tileService.onClick();
        Loopers.runUntil("an inactive tile again", () -> tile.getState() == Tile.STATE_INACTIVE, 10_000);
        // Listening stops before the reconnect case, so the next onStartListening begins a fresh
        // connection.
        tileService.onStopListening();

        // A click while the tile still connects is kept for the connection.
        tileService.onStartListening();
        tileService.onClick();
        Loopers.runUntil("an active tile again", () -> tile.getState() == Tile.STATE_ACTIVE, 20_000);
        tileService.onStopListening();
    }

    @Test
    public void aScheduledSleepPausesPlaybackAtItsTime() throws Exception {
        mController.getTransportControls().play();
        Loopers.runUntil("playing", () -> state() == PlaybackStateCompat.STATE_PLAYING, 20_000);
        final SleepTimer sleepTimer = new SleepTimer(mController);
        // Twenty seconds ahead by server time, the same clock the sleep is scheduled on.
        final Date time = new Date(ServerTimeProvider.getInstance().getTimeMs() + TimeUnit.SECONDS.toMillis(20));

        sleepTimer.scheduleSleep(time);
        assertEquals(time, sleepTime(sleepTimer));
        // Halfway to the sleep time, playback must not be paused yet.
        Loopers.runFor(10_000);
        assertTrue(state() != PlaybackStateCompat.STATE_PAUSED);
        Loopers.runUntil("the sleep", () -> state() == PlaybackStateCompat.STATE_PAUSED, 60_000);
        // Once the sleep has fired, no sleep time is left.
        assertNull(sleepTime(sleepTimer));

        sleepTimer.scheduleSleep(time);
        // A time that has already passed is not kept as a schedule.
        assertNull(sleepTime(sleepTimer));
    }

    @Test
    public void aScheduledSleepSurvivesANewServiceUntilUnscheduled() throws Exception {
        // An hour ahead, far enough that it cannot fire during the test.
        final Date time = new Date(ServerTimeProvider.getInstance().getTimeMs() + TimeUnit.HOURS.toMillis(1));
        new SleepTimer(mController).scheduleSleep(time);

        mHost.stop();
        mHost = Host.start(mApp);
        // A new service instance needs a new controller, because the old session token belongs to
        // the stopped service.
        mController = new MediaControllerCompat(mApp, mHost.service(MusicBrowserService.class).getSessionToken());
        final SleepTimer sleepTimer = new SleepTimer(mController);
        // The time read through the new service equals the one scheduled through the old one.
        assertEquals(time, sleepTime(sleepTimer));

        sleepTimer.unscheduleSleep();
        assertNull(sleepTime(sleepTimer));
    }

    @Test
    public void unknownTargetsAndCommandsAreRefused() {
        PlayerCommandRouter.sendCommand(mController, "Alarm", "schedule_sleep", null, null);
        // The error for an unknown target surfaces while the looper runs the command, not from
        // sendCommand itself.
        assertThrows(IllegalArgumentException.class, () -> Loopers.runFor(100));
        PlayerCommandRouter.sendCommand(mController, "SleepTimer", "snooze", null, null);
        // A known target with an unknown command also fails when the looper runs.
        assertThrows(RuntimeException.class, () -> Loopers.runFor(100));
    }

    @Test
    public void theAppBrowsesAndPlaysTheLiveItemAndOtherAppsAreRefused() throws Exception {
        final List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        final List<String> answered = new ArrayList<>();
        // A one-element array lets the connection callback reach the browser, which is built in
        // the same expression.
        final MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(mApp, new ComponentName(mApp, MusicBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                            @Override
                            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                                children.addAll(items);
                            }
                        });
                        browser[0].subscribe(MusicContentHelper.MEDIA_ID_PLAYED_SONGS_LAST_HOUR, new MediaBrowserCompat.SubscriptionCallback() {
                            @Override
                            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                                // The played-songs list must come back empty, and the parent id is
                                // recorded to show the answer arrived.
                                assertTrue(items.isEmpty());
                                answered.add(parentId);
                            }
                        });
                    }
                }, null);
        browser[0].connect();
        Loopers.runUntil("the root's children and the played songs' answer", () -> !children.isEmpty() && !answered.isEmpty(), 10_000);
        // The root must offer a playable live item.
        assertTrue(children.stream().anyMatch(item -> MusicContentHelper.isLive(item.getMediaId()) && item.isPlayable()));

        // Another package with a uid other than this process's gets a null root, which refuses the
        // connection.
        assertNull(mHost.service(MusicBrowserService.class).onGetRoot("com.example.other", Process.myUid() + 1, null));

        // A text search for "radio" must start the live stream.
        mController.getTransportControls().playFromSearch("radio", null);
        Loopers.runUntil("the live stream", () -> state() == PlaybackStateCompat.STATE_PLAYING
                && mStream.requests().contains("/live"), 20_000);
    }

    private int state() {
        final PlaybackStateCompat state = mController.getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private static Date sleepTime(SleepTimer sleepTimer) throws InterruptedException {
        final TestObserver<Date> observer = sleepTimer.getSleepTime().test();
        // Waits for a value or a completion. Completion with no value means no sleep is scheduled,
        // and the helper then returns null.
        Loopers.runUntil("the sleep time", () -> observer.valueCount() + observer.completions() > 0, 5_000);
        return observer.valueCount() == 0 ? null : observer.values().get(0);
    }
}
