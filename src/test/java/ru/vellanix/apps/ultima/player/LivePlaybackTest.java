/*
 * Plays the live stream through the real player screen against local stub servers. setUp starts a
 * stub playlist server, a stub stream server, the Host and a resumed PlayerActivity, and tearDown
 * stops them in reverse order. The first test taps play and checks that the stream is fetched, the
 * position advances and the button's activated state tracks playback, then taps again to pause.
 * The second test takes the stream down mid-play and checks that the placeholder sound is decoded,
 * retries keep coming and playback ends in STATE_ERROR after at least a minute.
 */
package ru.vellanix.apps.ultima.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.host.Host;
import ru.vellanix.apps.ultima.host.Loopers;
import ru.vellanix.apps.ultima.host.RadioToolkitServer;
import ru.vellanix.apps.ultima.host.StreamServer;
import ru.vellanix.apps.ultima.screen.PlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class LivePlaybackTest {

    private RadioToolkitServer mRadioToolkit;
    private StreamServer mStream;
    private Host mHost;
    private ActivityController<PlayerActivity> mActivity;

    @Before
    public void setUp() throws Exception {
        // The playlist stub answers from a fixed JSON file on a known port.
        mRadioToolkit = new RadioToolkitServer(RadioToolkitServer.PORT, Paths.get("stubs/data/playlist.json"));
        mStream = new StreamServer();
        mHost = Host.start(RuntimeEnvironment.getApplication());
        // setup drives the activity through create, start and resume, so it is visible before the
        // test starts.
        mActivity = Robolectric.buildActivity(PlayerActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the services and servers it talks to are stopped.
        mActivity.pause().stop().destroy();
        mHost.stop();
        mStream.close();
        mRadioToolkit.close();
    }

    @Test
    public void playButtonPlaysTheLiveStreamAndASecondTapPausesIt() throws Exception {
        final PlayerActivity activity = mActivity.get();
        final View playButton = activity.findViewById(R.id.play_button);
        // The media controller may not be attached right after setup, so the test waits for it
        // before reading it.
        Loopers.runUntil("a media controller", () -> MediaControllerCompat.getMediaController(activity) != null, 10_000);
        final MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);

        playButton.performClick();
        // Both the session state and the button's activated look must agree before the playing
        // checks start.
        Loopers.runUntil("playing", () -> state(controller) == PlaybackStateCompat.STATE_PLAYING && playButton.isActivated(), 20_000);
        final long position = controller.getPlaybackState().getPosition();
        Loopers.runFor(2_000);
        assertTrue(mStream.requests().contains("/live"));
        // After two seconds of running, the position worked out from the last state must be past
        // the one read when playing began, which shows that time is moving.
        assertTrue(currentPosition(controller) > position);

        playButton.performClick();
        Loopers.runUntil("paused", () -> state(controller) == PlaybackStateCompat.STATE_PAUSED, 10_000);
        // A short run gives the UI time to catch up with the paused state before the button is
        // checked.
        Loopers.runFor(100);
        assertFalse(playButton.isActivated());
    }

    @Test
    public void aDeadStreamIsRetriedWithThePlaceholderSoundThenEndsInError() throws Exception {
        final PlayerActivity activity = mActivity.get();
        Loopers.runUntil("a media controller", () -> MediaControllerCompat.getMediaController(activity) != null, 10_000);
        final MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        activity.findViewById(R.id.play_button).performClick();
        Loopers.runUntil("the stream", () -> mStream.requests().contains("/live"), 20_000);

        mStream.takeDown();
        final long start = SystemClock.elapsedRealtime();
        // Counts decoded AAC frames on the Host. A count above zero means the placeholder sound is
        // playing while the stream is down.
        Loopers.runUntil("the placeholder sound", () -> mHost.decoded(MediaFormat.MIMETYPE_AUDIO_AAC) > 0, 30_000);
        Loopers.runUntil("the error state", () -> state(controller) == PlaybackStateCompat.STATE_ERROR, 120_000);

        // Retried every 5 s for a minute: a dozen tries, each of a few requests.
        final long requests = mStream.requests().stream().filter("/live"::equals).count();
        // Twelve is the least the retry schedule can produce in one minute.
        assertTrue("requests: " + requests, requests >= 12);
        // Measured from the moment of the takedown, so it is the retry period alone that must
        // reach a minute.
        assertTrue(SystemClock.elapsedRealtime() - start >= TimeUnit.MINUTES.toMillis(1));
    }

    /** Where playback is now, as media clients work it out from the last state. */
    private static long currentPosition(MediaControllerCompat controller) {
        final PlaybackStateCompat state = controller.getPlaybackState();
        // Outside playing, the stored position is the answer. While playing, the elapsed time is
        // added: position 1000 ms, 2000 ms since the last update and speed 1.0 give 3000 ms.
        return state.getState() != PlaybackStateCompat.STATE_PLAYING ? state.getPosition()
                : state.getPosition() + (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
    }

    private static int state(MediaControllerCompat controller) {
        final PlaybackStateCompat state = controller.getPlaybackState();
        // Before the first state exists the controller returns null, and STATE_NONE keeps the wait
        // predicates from failing on it.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }
}
