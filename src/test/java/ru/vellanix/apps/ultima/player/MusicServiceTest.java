/*
 * Drives MusicBrowserService through a MediaControllerCompat bound to its session token. Stub
 * playlist and stream servers and the Host are started fresh for each test. The tests cover
 * several areas: the foreground notification and its content for a PRO user, and a two-item queue
 * whose skip and seek actions change with position. They also cover restarting a paused live
 * stream and a single art lookup when no picture is found. The rest check that the analytics timer
 * thread ends with the service, and that pausing on unplugging, the headset play button and losing
 * audio focus all take effect. The waitFor and can helpers read the controller's playback state.
 */
package ru.vellanix.apps.ultima.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import io.reactivex.Maybe;
import io.reactivex.Single;

import ru.vellanix.apps.ultima.host.Host;
import ru.vellanix.apps.ultima.host.Loopers;
import ru.vellanix.apps.ultima.host.RadioToolkitServer;
import ru.vellanix.apps.ultima.host.StreamServer;
import ru.vellanix.apps.ultima.model.entity.Audio;
import ru.vellanix.apps.ultima.model.util.GsonFactory;
import ru.vellanix.apps.ultima.providers.art.AlbumArt;
import ru.vellanix.apps.ultima.providers.art.ArtManager;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseController;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private RadioToolkitServer mRadioToolkit;
    private StreamServer mStream;
    private Host mHost;
    private Application mApp;
    private MusicBrowserService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() throws Exception {
        mRadioToolkit = new RadioToolkitServer(RadioToolkitServer.PORT, Paths.get("stubs/data/playlist.json"));
        mStream = new StreamServer();
        mApp = RuntimeEnvironment.getApplication();
        mHost = Host.start(mApp);
        // The service instance comes from the Host, so the tests and the controller share the same
        // session.
        mService = mHost.service(MusicBrowserService.class);
        mController = new MediaControllerCompat(mApp, mService.getSessionToken());
    }

    @After
    public void tearDown() {
        // The PRO switch is static, and it is reset here so that a test that enabled it does not
        // leak into the next one.
        PurchaseController.setProVersionIsEnabledOnEmulator(false);
        mHost.stop();
        mStream.close();
        mRadioToolkit.close();
    }

    @Test
    public void aForegroundNotificationShowsWhilePlayingAndGoesOnStop() throws Exception {
        // The song's names show for PRO users: the code's emulator path turns PRO on.
        ShadowBuild.setModel("Android SDK built for x86");
        // Set after the build model so that the emulator check inside PurchaseController sees a
        // matching device.
        PurchaseController.setProVersionIsEnabledOnEmulator(true);
        mController.getTransportControls().play();
        // Play with no media id starts whatever the service plays by default.
        waitFor(PlaybackStateCompat.STATE_PLAYING);

        final ShadowService service = shadowOf(mService);
        // While playing, the service holds a foreground notification that has not been withdrawn.
        assertNotNull(service.getLastForegroundNotification());
        assertFalse(service.isForegroundStopped());
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification's title is filled in only once the song on air has loaded from the
        // playlist stub, so the test waits for it instead of reading it at once.
        Loopers.runUntil("the song on air", () -> notifications.size() == 1
                && "Glass House".contentEquals(String.valueOf(notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE))), 10_000);
        final Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Kestrel", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("playback_control", notification.getChannelId());
        assertTrue(Arrays.stream(notification.actions).anyMatch(action -> "Pause".contentEquals(action.title)));
        // A playing player publishes a non-zero audio session id in the session extras.
        assertNotEquals(0, mController.getExtras().getInt(MusicBrowserService.EXTRA_AUDIO_SESSION_ID));

        mController.getTransportControls().pause();
        waitFor(PlaybackStateCompat.STATE_PAUSED);
        // Pausing drops foreground status, while the notification itself stays until stop.
        assertTrue(service.isForegroundStopped());

        mController.getTransportControls().stop();
        Loopers.runUntil("no notification", () -> notifications.size() == 0, 10_000);
    }

    @Test
    public void aQueueOfTwoAudiosSkipsAndSeeksByTheManagersRules() throws Exception {
        // Ids 1 and 2 become the queue item ids checked by waitFor below.
        final Audio first = audio(1, "http://stream.example/song.mp3");
        final Audio second = audio(2, "http://stream.example/live.m3u8");
        final Bundle extras = new Bundle();
        // The whole queue travels in the extras of the play request under
        // EXTRA_MEDIA_QUEUE_AUDIOS.
        extras.putParcelableArrayList(MusicBrowserService.EXTRA_MEDIA_QUEUE_AUDIOS, new ArrayList<>(Arrays.asList(first, second)));

        mController.getTransportControls().playFromMediaId(first.getMediaId(), extras);
        waitFor(PlaybackStateCompat.STATE_PLAYING, 1);
        // On the first of two items, next and seek are offered, and previous is not.
        assertTrue(can(PlaybackStateCompat.ACTION_SKIP_TO_NEXT) && can(PlaybackStateCompat.ACTION_SEEK_TO));
        assertFalse(can(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        mController.getTransportControls().seekTo(20_000);
        mController.getTransportControls().pause();
        waitFor(PlaybackStateCompat.STATE_PAUSED, 1);
        // The seek must survive the pause: the paused position is at least the 20 s that was asked
        // for.
        assertTrue(mController.getPlaybackState().getPosition() >= 20_000);
        mController.getTransportControls().play();
        waitFor(PlaybackStateCompat.STATE_PLAYING, 1);

        mController.getTransportControls().skipToNext();
        waitFor(PlaybackStateCompat.STATE_PLAYING, 2);
        assertTrue(can(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        // On the last item the offered actions flip: previous is available and next is not.
        assertFalse(can(PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        // The second audio's path reaching the stub stream server shows that the skip really
        // loaded the new source.
        assertTrue(mStream.requests().contains("/live.m3u8"));

        mController.getTransportControls().skipToPrevious();
        waitFor(PlaybackStateCompat.STATE_PLAYING, 1);

        // Stopped while paused, the player is released: its audio session is given up.
        mController.getTransportControls().pause();
        waitFor(PlaybackStateCompat.STATE_PAUSED, 1);
        mController.getTransportControls().stop();
        waitFor(PlaybackStateCompat.STATE_NONE);
        assertEquals(0, mController.getExtras().getInt(MusicBrowserService.EXTRA_AUDIO_SESSION_ID));
    }

    @Test
    public void playAfterPausingTheLiveStreamStartsItAgain() {
        final PlaybackManager manager = new PlaybackManager(mApp);
        final MediaMetadataCompat live = MusicContentHelper.MEDIA_METADATA_LIVE;
        // A one-item queue holding only the live metadata, starting at index 0.
        manager.loadQueue(Collections.singletonList(new MediaSessionCompat.QueueItem(live.getDescription(), Long.MIN_VALUE)),
                Collections.singletonMap(MusicContentHelper.MEDIA_ID_LIVE, live), 0, true);
        manager.pause();
        // start must return true for a live stream that was paused.
        assertTrue(manager.start());
        // Released directly, since this manager is built outside the service.
        manager.release();
    }

    @Test
    public void anArtLookupThatFindsNoPicturesIsNotRepeated() throws Exception {
        final AtomicInteger lookups = new AtomicInteger();
        // Counts calls to getAlbumArt(Uri), which the three-argument getAlbumArt also reaches.
        // Each call answers with an AlbumArt whose other two fields are null, while getAlbumArtUri
        // never finds anything.
        final ArtManager noPictures = new ArtManager() {
            @Override
            public Maybe<AlbumArt> getAlbumArt(String artist, String title, String album) {
                return getAlbumArt(Uri.parse("https://itunes.apple.com/art/1/600x600bb.png")).toMaybe();
            }

            @Override
            public Single<AlbumArt> getAlbumArt(Uri uri) {
                lookups.incrementAndGet();
                return Single.just(new AlbumArt(uri, null, null));
            }

            @Override
            public Maybe<ArtUri> getAlbumArtUri(String artist, String title, String album) {
                return Maybe.empty();
            }
        };
        // The listener ignores the metadata, because only the number of lookups matters here.
        final MetadataHelper helper = new MetadataHelper(mApp, noPictures, metadata -> { });
        helper.init(Collections.singletonMap("song", new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "song")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Undertow").build()));
        helper.notifyMetadata("song");
        // A second of looper time gives any repeated lookup the chance to happen before the count
        // is read.
        Loopers.runFor(1_000);
        helper.destroy();
        // Exactly one lookup means a result without pictures was not followed by another request.
        assertEquals(1, lookups.get());
    }

    @Test
    public void theAnalyticsTimerEndsWithTheService() throws Exception {
        // Timer threads that already existed are taken as a baseline, so timers left by other code
        // are not counted.
        final Set<Thread> before = timerThreads();
        mController.getTransportControls().play();
        waitFor(PlaybackStateCompat.STATE_PLAYING);
        final Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        // Starting playback must have created at least one new thread with the name
        // java.util.Timer gives by default.
        assertFalse(timers.isEmpty());

        mHost.stop();
        mHost = Host.start(mApp);
        // After the service is stopped and a new Host starts, every timer thread created during
        // playback must die within five seconds.
        Loopers.runUntil("the analytics timer's end", () -> timers.stream().noneMatch(Thread::isAlive), 5_000);
    }

    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void unpluggingPausesTheHeadsetButtonPlaysAndLosingFocusPauses() throws Exception {
        mController.getTransportControls().play();
        waitFor(PlaybackStateCompat.STATE_PLAYING);
        // The system's "audio becoming noisy" broadcast, as sent when headphones are unplugged,
        // must pause playback.
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(PlaybackStateCompat.STATE_PAUSED);

        final KeyEvent play = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        // The media button intent is aimed at MediaButtonReceiver and carries a PLAY key-down
        // event, as a headset button would.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(mApp, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, play));
        waitFor(PlaybackStateCompat.STATE_PLAYING);

        // Uses the focus request made when playback started and reports a permanent focus loss to
        // its listener.
        shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Any state other than playing passes, so the test does not fix whether focus loss pauses
        // or stops.
        Loopers.runUntil("not playing", () -> mController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING, 10_000);
    }

    private static Audio audio(long id, String url) {
        // Parsed by the app's own Gson from a JSON object. For id 2 this gives artist "Artist 2"
        // and title "Title 2" with the given URL.
        return GsonFactory.create().fromJson("{\"id\": " + id + ", \"audio_url\": \"" + url + "\", \"audio_artist\": \"Artist " + id
                + "\", \"audio_title\": \"Title " + id + "\"}", Audio.class);
    }

    private boolean can(long action) {
        // Actions form a bit mask. A non-zero AND with one action's bit means that action is
        // offered.
        return (mController.getPlaybackState().getActions() & action) != 0;
    }

    private void waitFor(int state) throws InterruptedException {
        // Guards against a null state, which the controller returns before the service has
        // published one.
        Loopers.runUntil("state " + state, () -> mController.getPlaybackState() != null
                && mController.getPlaybackState().getState() == state, 20_000);
    }

    private void waitFor(int state, long queueItemId) throws InterruptedException {
        // Also requires the active queue item id to match, so a state left over from the other
        // item does not count.
        Loopers.runUntil("state " + state + " of item " + queueItemId, () -> mController.getPlaybackState() != null
                && mController.getPlaybackState().getState() == state
                && mController.getPlaybackState().getActiveQueueItemId() == queueItemId, 20_000);
    }
}
