/*
 * Serves over loopback HTTP, on a thread pool, three kinds of path: /stream writes a 44-byte WAV
 * header and then, every 100 ms, 800 bytes of an 8-bit sine whose pitch moves through NOTES every
 * ten seconds; /7.html gives the listener counts, peak, maximum, bitrate and current song as one
 * comma-separated line; any other path gives the folder's file with the same last name, or 404. A
 * listener is added when its stream starts and removed when writing to it fails.
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stream server (loopback only). It serves FOLDER's files by name, a live stream
 * at /stream (a WAV header, then an endless sine tone whose pitch, the "song", changes every
 * SONG_SECONDS) and the stream's status at /7.html, computed from its own state.
 * Run: java stubs/streamserver/StreamServer.java PORT FOLDER MAX_LISTENERS
 */
public class StreamServer {
    static final int SAMPLE_RATE = 8000;
    static final int SONG_SECONDS = 10;
    static final int[] NOTES = {220, 330, 440, 550};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final int maxListeners;
    private final long started = System.currentTimeMillis();
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    private StreamServer(int port, File folder, int maxListeners) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on port (0 picks a free one) and returns it. */
    public static StreamServer start(int port, File folder, int maxListeners) throws IOException {
        return new StreamServer(port, folder, maxListeners);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The pitch streamed now; it names the current song. */
    int currentNote() {
        long seconds = (System.currentTimeMillis() - started) / 1000;
        return NOTES[(int) (seconds / SONG_SECONDS % NOTES.length)];
    }

    String currentSong() {
        return "Sine " + currentNote() + " Hz, 8 kHz";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/7.html")) {
            String line;
            synchronized (listeners) {
                line = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                        + new HashSet<>(listeners).size() + "," + SAMPLE_RATE * 8 / 1000 + ","
                        + currentSong();
            }
            send(exchange, 200, ("<html><body>" + line + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(folder, new File(path).getName());
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader(0x7fffffff));
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            long sample = 0;
            while (true) {
                int note = currentNote();
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * note * sample / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    /** A header for 8 kHz, 8-bit mono PCM with dataSize bytes of samples. */
    static byte[] wavHeader(int dataSize) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return b.array();
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = start(Integer.parseInt(args[0]), new File(args[1]),
                Integer.parseInt(args[2]));
        System.out.println("Serving " + args[1] + " on http://localhost:" + server.getPort() + "/");
    }
}
