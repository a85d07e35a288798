package com.mivorio.dev550261.app509723;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one cache file, URL to CacheItem. Shared through AudioCacheService's registry and
 * used from the loader, saver and updater threads, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String url, String path, boolean result);
    }

    /** Shared empty map; writes to it are ignored. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where the downloaded copies go; set by init. */
    private static volatile String directory = "";

    AudioCacheMap.DeleteCallback deleteCallback;
    AudioCacheController.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(AudioCacheMap.DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public synchronized boolean isLoaded(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isInCache(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null && item.fileName.length() > 0;
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        CacheItem.CacheState current;
        synchronized (this) {
            CacheItem item = edit(url);
            if (item == null) {
                return;
            }
            item.state = state;
            current = item.state;
        }
        changed(url, current);
    }

    public void setAvailable(String url, boolean available) {
        CacheItem.CacheState current;
        synchronized (this) {
            CacheItem item = edit(url);
            if (item == null) {
                return;
            }
            item.available = available;
            current = item.state;
        }
        changed(url, current);
    }

    public void setProgress(String url, int progress) {
        CacheItem.CacheState current;
        synchronized (this) {
            CacheItem item = edit(url);
            if (item == null) {
                return;
            }
            item.progress = progress;
            current = item.state;
        }
        changed(url, current);
    }

    /** Kept relative to the cache directory when it lies inside it. */
    public void setPath(String url, String path) {
        CacheItem.CacheState current;
        synchronized (this) {
            CacheItem item = edit(url);
            if (item == null) {
                return;
            }
            String prefix = getDirectory() + "/";
            item.fileName = path == null ? "" : path.startsWith(prefix) ? path.substring(prefix.length()) : path;
            current = item.state;
        }
        changed(url, current);
    }

    /**
     * The absolute path of the URL's copy, "" if it has none. The screens pass an entry's fileName
     * instead of its URL: a name that is no key and no URL is resolved against the directory.
     */
    public synchronized String getPath(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        CacheItem item = items.get(url);
        if (item != null) {
            return resolve(item.fileName);
        }
        return url.contains("://") ? "" : resolve(url);
    }

    /** A new file in the cache directory for the URL, named after its hash and extension. */
    public synchronized String generatePath(String url) {
        String name = Integer.toHexString(url.hashCode());
        String extension = "";
        String lastSegment = url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        int dotIndex = lastSegment.lastIndexOf('.');
        if (dotIndex >= 0 && lastSegment.length() - dotIndex <= 6) {
            extension = lastSegment.substring(dotIndex);
        }
        return resolve(name + extension);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Copies the other map's entries in; they are live and win. An entry without a file keeps the
     * file known here; a file that the other entry replaces is deleted and reported.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, String> superseded = new HashMap<String, String>();
        synchronized (this) {
            if (this == EMPTY) {
                return;
            }
            synchronized (other) {
                for (CacheItem otherItem : other.items.values()) {
                    CacheItem item = new CacheItem(otherItem);
                    CacheItem previous = items.put(item.url, item);
                    if (previous != null && previous.fileName.length() > 0) {
                        if (item.fileName.length() == 0) {
                            item.fileName = previous.fileName;
                            item.available = previous.available;
                        } else if (!item.fileName.equals(previous.fileName)) {
                            superseded.put(item.url, resolve(previous.fileName));
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, String> entry : superseded.entrySet()) {
            File file = new File(entry.getValue());
            if (file.exists()) {
                boolean result = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDelete(entry.getKey(), entry.getValue(), result);
                }
            }
        }
    }

    public synchronized void save(File file) throws IOException {
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            output.writeInt(items.size());
            for (CacheItem item : items.values()) {
                output.writeUTF(item.url);
                output.writeUTF(item.fileName);
                output.writeUTF(item.state.name());
                output.writeBoolean(item.available);
                output.writeInt(item.progress);
            }
        } finally {
            output.close();
        }
    }

    /**
     * Reads a saved map. Nothing downloads or plays for a map just read, so those states are
     * reset: a download is queued again, playback is stopped.
     */
    public static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = input.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(input.readUTF());
                item.fileName = input.readUTF();
                item.state = CacheItem.CacheState.valueOf(input.readUTF());
                item.available = input.readBoolean();
                item.progress = input.readInt();
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                } else if (item.state == CacheItem.CacheState.PLAYING || item.state == CacheItem.CacheState.STREAMING
                        || item.state == CacheItem.CacheState.PAUSED) {
                    item.state = CacheItem.CacheState.STOPPED;
                }
                map.items.put(item.url, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache state in " + file, e);
        } finally {
            input.close();
        }
        return map;
    }

    private CacheItem edit(String url) {
        if (this == EMPTY || url == null || url.length() == 0) {
            return null;
        }
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    private void changed(String url, CacheItem.CacheState state) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    private String resolve(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(fileName).isAbsolute() ? fileName : getDirectory() + "/" + fileName;
    }
}
