/*
 * Stand-in for the station's stream server: http://stream.example/live (the test JVM's hosts file points
 * the name at this machine) as an endless MP3 stream of silent frames, and the same live stream as HLS,
 * /live.m3u8, a sliding playlist of two-second MP3 segments, and a song of half a minute, /song.mp3. It can be
 * taken down to test reconnection.
 */
package ru.vellanix.apps.ultima.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StreamServer implements AutoCloseable {

    /** The port of the stream URL the app names. */
    public static final int PORT = 80;
    /** A silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, joint stereo, 417 bytes, 1152 samples. */
    private static final byte[] FRAME = new byte[417];
    private static final int FRAMES_PER_SEGMENT = 77;
    private static final long FRAME_MS = 26;
    /** A song of half a minute, /song.mp3. */
    private static final int SONG_FRAMES = 1150;
    private static final int SEGMENT_SECONDS = 2;
    private static final int SEGMENTS_IN_PLAYLIST = 3;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private volatile HttpServer mServer;
    private final long mStartMs = System.currentTimeMillis();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile boolean mDown;

    public StreamServer() throws IOException {
        mServer = serve();
    }

    /** Takes the stream down: open connections break, and every request is answered 503 from then on. */
    public void takeDown() throws IOException {
        mDown = true;
        mServer.stop(0);
        mServer = serve();
    }

    private HttpServer serve() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Host.daemonThreads("stream-server"));
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    public List<String> requests() {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        mRequests.add(path);
        try (OutputStream out = exchange.getResponseBody()) {
            if (mDown) {
                exchange.sendResponseHeaders(503, -1);
            } else if (path.equals("/live")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                // A segment at once, then as fast as it plays, as a live stream comes.
                for (long frames = 0; !mDown; frames++) {
                    out.write(FRAME);
                    if (frames >= FRAMES_PER_SEGMENT) {
                        Thread.sleep(FRAME_MS);
                    }
                }
            } else if (path.equals("/live.m3u8")) {
                final long newest = (System.currentTimeMillis() - mStartMs) / 1000 / SEGMENT_SECONDS + SEGMENTS_IN_PLAYLIST;
                final StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                        .append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(newest - SEGMENTS_IN_PLAYLIST + 1).append('\n');
                for (long i = newest - SEGMENTS_IN_PLAYLIST + 1; i <= newest; i++) {
                    playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nlive/").append(i).append(".mp3\n");
                }
                final byte[] body = playlist.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } else if (path.matches("/live/\\d+\\.mp3") || path.equals("/song.mp3")) {
                final int frames = path.equals("/song.mp3") ? SONG_FRAMES : FRAMES_PER_SEGMENT;
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, (long) FRAME.length * frames);
                for (int i = 0; i < frames; i++) {
                    out.write(FRAME);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException playerWentAway) {
            // The player closed the connection (pause, stop, release).
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
