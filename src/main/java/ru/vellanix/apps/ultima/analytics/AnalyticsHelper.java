/*
 * Sends playback analytics to AppMetrica: a play-start event and a listening-duration event for
 * the live stream, each with a small JSON attribute string, plus a static hook that reports
 * uncaught RxJava errors.
 */
package ru.vellanix.apps.ultima.analytics;

import androidx.annotation.NonNull;

import com.yandex.metrica.YandexMetrica;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class AnalyticsHelper {

    private static final String EVENT_PLAYING = "Playing";
    private static final String EVENT_PLAY = "Play";

    public void reportLivePlay() {
        final String eventName = EVENT_PLAY;
        final String json = "{\"Live\":true}";
        YandexMetrica.reportEvent(eventName, json);
    }

    public void reportLivePlaying(long durationMillis) {
        // Truncates to whole seconds, so 90500 ms is reported as 90.
        final long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis);
        final String eventName = EVENT_PLAYING;
        // Locale.US keeps the digits ASCII, and the seconds are sent as a quoted string.
        final String json = String.format(Locale.US, "{\"Live\":{\"Duration\":\"%d\"}}", durationSeconds);
        YandexMetrica.reportEvent(eventName, json);
    }

    public static void reportUncaughtRxError(@NonNull Throwable error) {
        YandexMetrica.reportError("RxJavaUncaughtError", error);
    }
}
