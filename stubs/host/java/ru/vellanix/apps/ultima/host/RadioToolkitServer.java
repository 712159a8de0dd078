/*
 * Stand-in for the radio-toolkit server (not reachable here): answers the playlist API that
 * RetrofitRadioToolkitClient calls, GET /station/{id}/playlist/?offset=&count=, from a history of plays
 * loaded from a data file, newest first. Plays can be added while it runs.
 */
package ru.vellanix.apps.ultima.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.Song;
import ru.vellanix.apps.ultima.model.util.GsonFactory;

public final class RadioToolkitServer implements AutoCloseable {

    /** The port of RADIO_TOOLKIT_SERVER_URL. */
    public static final int PORT = 18080;
    private static final int DEFAULT_COUNT = 20;
    private static final long MINUTES_BETWEEN_LOADED_PLAYS = 4;
    private static final Pattern PLAYLIST_PATH = Pattern.compile("/station/[^/]+/playlist/?");

    private final HttpServer mServer;
    private final Gson mGson = GsonFactory.create();
    /** Oldest first. */
    private final List<RadioPlaylistItem> mPlays = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();

    /** Loads the plays of {@code dataFile} (a JSON array of {"artist", "title"}, oldest first), the last playing now. */
    public RadioToolkitServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            final JsonObject[] songs = mGson.fromJson(reader, JsonObject[].class);
            final long now = System.currentTimeMillis();
            for (int i = 0; i < songs.length; i++) {
                final long minutesAgo = (songs.length - 1 - i) * MINUTES_BETWEEN_LOADED_PLAYS;
                add(songs[i].get("artist").getAsString(), songs[i].get("title").getAsString(),
                        now - TimeUnit.MINUTES.toMillis(minutesAgo));
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Host.daemonThreads("radio-toolkit-server"));
        mServer.createContext("/station/", this::handle);
        mServer.start();
    }

    /** A new play of a song, now. */
    public void addPlay(String artist, String title) {
        add(artist, title, System.currentTimeMillis());
    }

    /** The requests served so far, as path and query. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    private synchronized void add(String artist, String title, long time) {
        mPlays.add(new RadioPlaylistItem(mPlays.size() + 1, new Date(time), new Song(artist, title)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String query = exchange.getRequestURI().getQuery();
        final byte[] body;
        final int status;
        if (!"GET".equals(exchange.getRequestMethod()) || !PLAYLIST_PATH.matcher(path).matches()) {
            status = 404;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            final int offset = parameter(query, "offset", 0);
            final int count = parameter(query, "count", DEFAULT_COUNT);
            final List<RadioPlaylistItem> page = new ArrayList<>();
            synchronized (this) {
                mRequests.add(path + (query == null ? "" : "?" + query));
                for (int i = mPlays.size() - 1 - offset; i >= 0 && page.size() < count; i--) {
                    page.add(mPlays.get(i));
                }
            }
            status = 200;
            body = mGson.toJson(page).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int parameter(String query, String name, int defaultValue) {
        if (query != null) {
            final Matcher matcher = Pattern.compile("(?:^|&)" + name + "=(\\d+)").matcher(query);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        return defaultValue;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
