// Stand-in for the radio stream, playlist, feed and download servers that the app's resources name:
// a small HTTP server on this machine that serves the files of one folder (stubs/www). Files under
// live/ are streamed without end, like a radio station, and /7.html gives the stream status page
// computed from the open listeners and the file they hear.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInServer {

    /** The port the app's resources name. */
    public static final int PORT = 8765;
    public static final int MAX_LISTENERS = 32;

    private static StandInServer running;

    private final File root;
    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private File lastStreamed;

    private StandInServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on PORT over the given folder, or returns the one already running. */
    public static synchronized StandInServer start(File root) throws IOException {
        if (running == null) {
            running = new StandInServer(root, PORT);
        }
        return running;
    }

    /** Starts the server over stubs/www of the project folder. */
    public static StandInServer start() throws IOException {
        return start(new File("stubs/www"));
    }

    public File getRoot() {
        return root;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                sendText(exchange, 200, "text/html", statusPage());
                return;
            }
            File file = new File(root, path);
            if (!file.isFile()) {
                sendText(exchange, 404, "text/plain", "Not found: " + path);
                return;
            }
            if (file.getParentFile().getName().equals("live")) {
                stream(exchange, file);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the file over and over, at its own byte rate, until the listener goes away. */
    private void stream(HttpExchange exchange, File file) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
            lastStreamed = file;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        try {
            exchange.sendResponseHeaders(200, 0);
            int chunk = Math.max(1024, byteRate(file) / 4);
            byte[] buffer = new byte[chunk];
            OutputStream out = exchange.getResponseBody();
            while (true) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        out.flush();
                        Thread.sleep(250);
                    }
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** The SHOUTcast v1 status line: listeners, status, peak, max, unique, bitrate, song title. */
    synchronized String statusPage() throws IOException {
        File file = lastStreamed;
        if (file == null) {
            File[] live = new File(root, "live").listFiles();
            file = live != null && live.length > 0 ? live[0] : null;
        }
        int status = file != null && file.isFile() ? 1 : 0;
        int bitrate = file != null ? byteRate(file) * 8 / 1000 : 0;
        String title = file != null ? file.getName().replaceFirst("\\.[^.]*$", "") : "";
        return "<html><body>" + currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate + "," + title + "</body></html>";
    }

    /** Bytes a second of a WAV file, from its header; 16000 for anything else. */
    static int byteRate(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[32];
            if (in.read(header) == 32 && new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                return (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            }
        }
        return 16000;
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".xml")) return "application/rss+xml";
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
