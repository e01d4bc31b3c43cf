/*
 * Serves files from one folder over loopback HTTP, loops one WAV file endlessly on /live, and
 * answers /7.html from its own count of open /live connections.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast station, which cannot be had here: a small HTTP server on this machine
 * that serves the app's audio and playlist files, a live stream that loops one of them, and the
 * station's /7.html status line, computed from the stream it really serves:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,currentSong.
 *
 * Run: java stubs/station/StationServer.java [port (8765)] [audio dir (src/main/assets)] [live file]
 */
public class StationServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 128;

    private final File dir;
    private final String liveFile;
    private final HttpServer server;
    /** Open live connections by listener address. */
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int peakListeners;

    public StationServer(int port, File dir, String liveFile) throws IOException {
        this.dir = dir;
        this.liveFile = liveFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                stream(exchange);
            } else {
                File file = new File(dir, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, file.getName().endsWith(".m3u") ? "audio/x-mpegurl" : "audio/x-wav", Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    synchronized String statusLine() {
        int current = 0;
        for (int n : listeners.values()) current += n;
        // The status field is always 1 and the song is the live file's name with underscores as
        // spaces, unlike a real SHOUTcast server, which reports whether a source is connected and
        // the title that source sends.
        return current + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE_KBPS + ","
                + liveFile.replaceFirst("\\.[^.]*$", "").replace('_', ' ');
    }

    private synchronized void listen(InetAddress address, int change) {
        int n = listeners.getOrDefault(address, 0) + change;
        if (n > 0) listeners.put(address, n);
        else listeners.remove(address);
        int current = 0;
        for (int c : listeners.values()) current += c;
        peakListeners = Math.max(peakListeners, current);
    }

    /** Loops the live file's audio at its own pace until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] wav = Files.readAllBytes(new File(dir, liveFile).toPath());
        int bytesPerSecond = BITRATE_KBPS * 1000 / 8;
        InetAddress address = exchange.getRemoteAddress().getAddress();
        listen(address, 1);
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.getResponseHeaders().set("icy-name", "Station stand-in");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav, 0, 44);
            byte[] data = Arrays.copyOfRange(wav, 44, wav.length);
            while (true) {
                for (int at = 0; at < data.length; at += bytesPerSecond / 4) {
                    out.write(data, at, Math.min(bytesPerSecond / 4, data.length - at));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            listen(address, -1);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "src/main/assets");
        StationServer station = new StationServer(port, dir, args.length > 2 ? args[2] : "sample_tone_1.wav").start();
        System.out.println("Station stand-in on http://localhost:" + station.port() + "/ serving " + dir.getAbsolutePath());
    }
}
