package com.mivorio.dev550261.app509723;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status page, /7.html on the stream's host and port, and hands its listener
 * what it says. On failure the listener hears onDownloadError(url, code), then onInfoDownloaded(null);
 * a cancelled task says nothing.
 */
public class RemoteInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {

    /** The server answered, but not with a status line. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The network failed or timed out; the URL may work later. */
    public static final int ERROR_NETWORK = -2;
    /** The URL is malformed or not http(s), or the server refused the page. */
    public static final int ERROR_BAD_URL = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 4096;

    public interface DownloadListener {

        void onInfoDownloaded(ShoutcastInfo info);

        default void onDownloadError(String url, int errorCode) {
        }
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public RemoteInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            if (!streamUrl.getProtocol().equals("http") && !streamUrl.getProtocol().equals("https")) {
                errorCode = ERROR_BAD_URL;
                return null;
            }
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Version 1 servers answer anything but a browser with the audio stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_BAD_URL;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(readPage(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int read;
            while (length < page.length && (read = in.read(page, length, page.length - length)) > 0) {
                length += read;
            }
            return new String(page, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onDownloadError(url, errorCode);
        }
        listener.onInfoDownloaded(info);
    }
}
