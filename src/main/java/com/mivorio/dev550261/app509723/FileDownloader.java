/*
 * Runs as a started service that passes download requests one at a time to a single worker thread
 * and reports each one's course by local broadcast. onStartCommand either records a cancel stamp
 * in a concurrent map that the worker reads, or counts the request and queues download. When
 * download returns, requestFinished is posted to the main thread; it lowers the count and, at
 * zero, stops the service with the newest start id. download checks for cancellation before
 * connecting and after every read.
 */
package com.mivorio.dev550261.app509723;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one request after another on its own thread into a temporary file, renamed to TO_PATH
 * once complete, and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with
 * the request's FROM_URI and AUDIO_CACHE_FILENAME. The CANCEL action drops the requests for its URL
 * made up to its TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.mivorio.dev550261.app509723.extra.";
    private static final String BROADCAST = "com.mivorio.dev550261.app509723.FileDownloader.broadcast.";
    /**
     * lastProgressTime starts at 0, so the first chunk always sends PROGRESS; later chunks send it
     * at most once per this interval.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /** The time of each URL's last cancel; requests stamped no later than it are dropped. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /** Requests not finished yet and the last start id, both kept on the main thread. */
    private int openRequests;
    private int lastStartId;

    /**
     * Runs only on the main thread, as onStartCommand does, so openRequests needs no locking.
     * stopSelf(lastStartId) does nothing if a newer start command has arrived, so a request
     * delivered meanwhile keeps the service alive.
     */
    private final Runnable requestFinished = new Runnable() {
        @Override
        public void run() {
            openRequests--;
            if (openRequests == 0) {
                stopSelf(lastStartId);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            if ("com.mivorio.dev550261.app509723.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                String url = intent.getStringExtra(EXTRA + "FROM_URI");
                if (url != null) {
                    // Without a TIMESTAMP extra the cancel takes the current time, so it drops
                    // every request for the URL sent so far.
                    cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                }
            } else {
                // Counted here, before queuing, so the count cannot reach zero while this request
                // is still waiting on the executor.
                openRequests++;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(intent);
                        // Posted after download returns, whichever broadcast it ended with, so
                        // each increment above is matched by one decrement.
                        mainHandler.post(requestFinished);
                    }
                });
            }
        }
        // A cancel or a null intent with nothing open stops the service at once; otherwise
        // stopping waits for requestFinished.
        if (openRequests == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running download and drops queued requests, which then send
        // no broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void download(Intent request) {
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A cancel that arrived while this request was queued ends it here, before validation or
        // any network use.
        if (isCancelled(request)) {
            broadcastManager.sendBroadcast(newBroadcast("CANCELLED", request));
            return;
        }
        if (url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(request, "Nothing to download");
            return;
        }
        boolean overwrite = request.getBooleanExtra(EXTRA + "OVERWRITE", false);
        File target = new File(toPath);
        // Data goes to this ".part" file beside the target, so a partial file never appears at
        // toPath.
        File temporary = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Checked before connecting so nothing is fetched that could not be stored, and again
            // before the rename, since the file may appear while downloading.
            if (!overwrite && target.exists()) {
                throw new IOException("File exists: " + toPath);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Redirects are followed, so this is the final response's code; only 200 is accepted,
            // and a 206 or 304, for example, ends as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased without parameters:
            // "Audio/MPEG; charset=x" is looked up as "audio/mpeg", so list entries must be
            // lowercase.
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            // -1 when the server sends no length; passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            Intent downloading = newBroadcast("DOWNLOADING", request);
            downloading.putExtra(EXTRA + "TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloading);

            boolean cancelled = false;
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(temporary);
            try {
                byte[] buffer = new byte[16384];
                long progressBytes = 0;
                long lastProgressTime = 0;
                int read;
                while ((read = input.read(buffer)) > 0) {
                    // Checked after a read and before the write, so the chunk just read is
                    // discarded when cancelled.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    output.write(buffer, 0, read);
                    progressBytes += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = newBroadcast("PROGRESS", request);
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                output.close();
                input.close();
            }
            if (cancelled) {
                temporary.delete();
                broadcastManager.sendBroadcast(newBroadcast("CANCELLED", request));
                return;
            }
            if (!overwrite && target.exists()) {
                throw new IOException("File exists: " + toPath);
            }
            // renameTo reports failure by returning false; turning that into an IOException lets
            // the catch delete the temporary file and send ERROR.
            if (!temporary.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            Intent downloaded = newBroadcast("DOWNLOADED", request);
            // Besides the two extras newBroadcast sets, DOWNLOADED carries every extra of the
            // request, such as TO_PATH and OVERWRITE.
            downloaded.putExtras(request);
            broadcastManager.sendBroadcast(downloaded);
        } catch (IOException e) {
            // Also reached when failure came before anything was written; delete then just returns
            // false.
            temporary.delete();
            sendError(request, e.getMessage());
        } finally {
            // Runs on the cancelled early return too, so the connection is released on every path
            // once opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A request without TIMESTAMP counts as stamped 0, so any cancel for its URL covers it. With a
     * cancel at 1000, a request stamped 1000 is dropped and one stamped 1001 goes ahead.
     */
    private boolean isCancelled(Intent request) {
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        Long cancelTime = url != null ? cancelTimes.get(url) : null;
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void sendError(Intent request, String message) {
        Intent error = newBroadcast("ERROR", request);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Receivers match the action BROADCAST plus the event name, e.g. "...broadcast.PROGRESS", with
     * the default category; both copied extras are null when the request lacked them.
     */
    private Intent newBroadcast(String event, Intent request) {
        Intent broadcast = new Intent(BROADCAST + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }
}
