package com.mivorio.dev550261.app509723;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index and a play order. One instance is shared by the
 * screen, its playlist manager and the audio service, and changed in place.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC: the player goes on to the next track by itself when one ends.
     */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the last track ended.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    /**
     * "Screen/playlist_name"; the part before the slash is the assets folder of its asset tracks.
     */
    public String name;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The player's state as last seen by the screen showing this list.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * When the tracks were last expanded from their sources (0 if never). Saving keeps it, so
     * a list that is written back after every load still goes stale.
     */
    long timestamp;

    private final List<AudioItem> items;
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        currentIndex = items.isEmpty() ? -1 : 0;
        if (name != null && name.indexOf('/') > 0) {
            folder = name.substring(0, name.indexOf('/'));
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves back in play order (shuffled order when shuffling), from the first track to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = playPosition(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Moves on in play order. A track that ended is repeated in ONE_TRACK mode; past the last
     * track a manual move or ALL_TRACKS starts again, while an ended list in OFF mode leaves no
     * current track (-1).
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        boolean manual = reason == AdvanceReason.MANUAL;
        if (!manual && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (!manual && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Draws a new play order. The list keeps its order and indices; only next/previous follow the
     * shuffled order while shuffleMode is SHUFFLE.
     */
    public void shuffle() {
        Collections.shuffle(order);
    }

    private int playPosition(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * The same playlist (same owner and name), whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * The same tracks in the same places, so indices of one are indices of the other.
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks in the same play order (both already shuffled alike).
     */
    public boolean hasSameOrder(Playlist other) {
        return matches(other) && order.equals(other.order);
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Whether the resource arrays name a playlist file (.pls/.m3u) to expand into its streams.
     * Such a list is loaded, expanded and saved by the screen's playlist manager; any other is
     * built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistFile(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String type, String file) {
        String path = file.toLowerCase(Locale.US);
        return AudioItem.TrackType.fromToken(type) == AudioItem.TrackType.PLAYLIST
                || path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /**
     * Builds a playlist from the resource arrays (on the main thread, no network), or expands
     * them on a worker thread, where cancel() may stop it from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;
        private long expandedAt;

        public PlaylistBuilder(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track for each index of the four parallel arrays, as they stand.
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, AudioItem.TrackType.fromToken(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each playlist file (.pls/.m3u) replaced by the streams it
         * lists; a file that can't be read is left out. Stops between entries when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (isPlaylistFile(types[i], files[i])) {
                    try {
                        List<AudioItem> streams = readPlaylistFile(files[i], titles[i], descriptions[i]);
                        if (isLoggingEnabled()) {
                            Log.d(TAG, files[i] + ": " + streams.size() + " streams");
                        }
                        items.addAll(streams);
                    } catch (IOException | NumberFormatException e) {
                        Log.w(TAG, "Can't read playlist " + files[i], e);
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, AudioItem.TrackType.fromToken(types[i])));
                }
            }
            expandedAt = System.currentTimeMillis();
            synchronized (this) {
                if (state != PlaylistLoader.LoaderState.CANCELLED) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            }
            return this;
        }

        private List<AudioItem> readPlaylistFile(String address, String title, String description) throws IOException {
            URL base = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            this.connection = connection;
            try {
                // A cancel that came before the connection was made could not close it.
                connection.connect();
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                List<String> lines = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    lines.add(line.trim());
                }
                return parsePlaylistFile(base, lines, title, description);
            } catch (RuntimeException e) {
                // A cancel closes the connection from another thread, which the JDK's connection
                // may report as a RuntimeException in the middle of a request.
                if (isCancelled()) {
                    throw new IOException("Cancelled", e);
                }
                throw e;
            } finally {
                this.connection = null;
                connection.disconnect();
            }
        }

        /**
         * PLS: FileN= and TitleN= lines of a [playlist] section. M3U: every line not starting
         * with '#', titled by the #EXTINF line before it. A stream without a title gets the
         * entry's title; addresses are taken relative to the playlist file's.
         */
        static List<AudioItem> parsePlaylistFile(URL base, List<String> lines, String title, String description) throws IOException {
            List<AudioItem> streams = new ArrayList<>();
            if (lines.contains("[playlist]") || lines.contains("[Playlist]")) {
                TreeMap<Integer, String> files = new TreeMap<>();
                TreeMap<Integer, String> titles = new TreeMap<>();
                for (String line : lines) {
                    String key = line.toLowerCase(Locale.US);
                    int equals = line.indexOf('=');
                    if (equals < 0) {
                        continue;
                    }
                    if (key.startsWith("file")) {
                        files.put(Integer.parseInt(line.substring(4, equals).trim()), line.substring(equals + 1).trim());
                    } else if (key.startsWith("title")) {
                        titles.put(Integer.parseInt(line.substring(5, equals).trim()), line.substring(equals + 1).trim());
                    }
                }
                for (Integer number : files.keySet()) {
                    streams.add(stream(base, files.get(number), titles.get(number), title, description));
                }
            } else {
                String streamTitle = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        streamTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        streams.add(stream(base, line, streamTitle, title, description));
                        streamTitle = null;
                    }
                }
            }
            return streams;
        }

        private static AudioItem stream(URL base, String address, String streamTitle, String title, String description) throws IOException {
            String url = new URL(base, address).toString();
            return new AudioItem(url, streamTitle != null && streamTitle.length() > 0 ? streamTitle : title, description, null, null, null, AudioItem.TrackType.LIVE_STREAM);
        }

        /**
         * The playlist, or null when cancelled or when an expansion left no track. A builder
         * given no tracks builds an empty template.
         */
        public Playlist build() {
            if (isCancelled() || (state != PlaylistLoader.LoaderState.PENDING && items.isEmpty())) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = expandedAt;
            return playlist;
        }

        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            HttpURLConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's internal storage, with the time
     * its tracks were expanded. A manager may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable one IOException; a file
         * without tracks fails without an exception (isFailed()).
         */
        public void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                InputStream input = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                    String line;
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    input.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.getString("url"), item.optString("title", ""), item.optString("description", ""),
                            item.optString("album", null), item.optString("artist", null), item.optString("year", null),
                            AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.link = json.optString("link", null);
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                playlist.timestamp = json.getLong("timestamp");
                timestamp = playlist.timestamp;
                this.playlist = playlist;
                finish(items.isEmpty() ? LoaderState.FAILED : LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Can't read playlist " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                if (playlist.timestamp == 0) {
                    playlist.timestamp = System.currentTimeMillis();
                }
                JSONObject json = new JSONObject();
                json.put("timestamp", playlist.timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    output.write(json.toString().getBytes("UTF-8"));
                } finally {
                    output.close();
                }
                timestamp = playlist.timestamp;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Can't write playlist " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
