/*
 * Stand-in for the iTunes search API (not reachable here): https://itunes.apple.com/search on port 443
 * of this machine, which the test JVM's hosts file names itunes.apple.com, with a certificate for that
 * name that the test JVM trusts (stubs/itunes-stub.p12, stubs/itunes-trust.p12). It answers from a
 * catalogue it is given and serves each song's artwork as a plain square of the song's colour.
 */
package ru.vellanix.apps.ultima.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ITunesServer implements AutoCloseable {

    public static final int PORT = 443;
    private static final String BASE_URL = "https://itunes.apple.com";
    private static final Pattern ART_PATH = Pattern.compile("/art/(\\d+)/(\\d+)x\\d+bb\\.png");
    private static final int MAX_ART_SIZE = 600;

    private final HttpsServer mServer;
    private final JsonObject[] mCatalogue;
    private volatile long mDelayMs;
    private volatile boolean mFailing;
    private final java.util.List<String> mRequests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** {@code catalogue}: a JSON array of {artistName, trackName, collectionName, trackViewUrl, color}. */
    public ITunesServer(Path catalogue, Path keyStore, char[] password) throws Exception {
        try (Reader reader = Files.newBufferedReader(catalogue, StandardCharsets.UTF_8)) {
            mCatalogue = new Gson().fromJson(reader, JsonObject[].class);
        }
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.setExecutor(Host.daemonThreads("itunes-server"));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The paths asked for so far. */
    public java.util.List<String> requests() {
        return mRequests;
    }

    /** Searches answer after this long. */
    public void setDelayMs(long delayMs) {
        mDelayMs = delayMs;
    }

    /** While failing, searches are answered 500. */
    public void setFailing(boolean failing) {
        mFailing = failing;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        mRequests.add(path);
        try (OutputStream out = exchange.getResponseBody()) {
            final Matcher art = ART_PATH.matcher(path);
            if (path.equals("/search")) {
                Thread.sleep(mDelayMs);
                if (mFailing) {
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
                final byte[] body = search(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/javascript; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } else if (art.matches() && Integer.parseInt(art.group(1)) < mCatalogue.length) {
                final byte[] body = artwork(mCatalogue[Integer.parseInt(art.group(1))].get("color").getAsString(),
                        Math.min(MAX_ART_SIZE, Math.max(1, Integer.parseInt(art.group(2)))));
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Songs whose names hold every word of the term, as many as the limit allows. */
    private String search(String query) throws IOException {
        final String term = parameter(query, "term").toLowerCase(Locale.ROOT);
        final String limit = parameter(query, "limit");
        // A limit is used as given, with no upper bound, whereas the iTunes API accepts only 1 to
        // 200; a limit that is not a number throws here instead of being ignored.
        final int max = limit.isEmpty() ? 50 : Integer.parseInt(limit);
        final JsonArray results = new JsonArray();
        for (int i = 0; i < mCatalogue.length && results.size() < max; i++) {
            final JsonObject song = mCatalogue[i];
            final String names = (song.get("artistName").getAsString() + " " + song.get("trackName").getAsString() + " "
                    + song.get("collectionName").getAsString()).toLowerCase(Locale.ROOT);
            boolean matches = !term.trim().isEmpty();
            for (String word : term.split("[+ ]+")) {
                matches &= names.contains(word);
            }
            if (matches) {
                // Each result carries only these copied fields and one 100x100 artwork address,
                // where real iTunes results also carry ids, prices, previews and other artwork
                // sizes.
                final JsonObject result = new JsonObject();
                result.addProperty("wrapperType", "track");
                result.addProperty("kind", "song");
                for (String field : new String[] {"artistName", "trackName", "collectionName", "trackViewUrl"}) {
                    result.add(field, song.get(field));
                }
                result.addProperty("artworkUrl100", BASE_URL + "/art/" + i + "/100x100bb.png");
                results.add(result);
            }
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("resultCount", results.size());
        answer.add("results", results);
        return answer.toString();
    }

    private static String parameter(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    private static byte[] artwork(String color, int size) throws IOException {
        final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        final int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
