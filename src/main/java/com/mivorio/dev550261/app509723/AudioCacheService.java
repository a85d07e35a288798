/*
 * Keeps an in-memory audio cache map for the currently selected cache file, and hands downloading,
 * loading and saving to the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services, whose local broadcasts come back to four inner receivers. A download
 * request sets the item status, starts the downloader tagged with currentFilename, and raises
 * activeDownloads and pendingUrls. The downloader's broadcasts then update item status, the
 * progress notification and that counter. When the counter falls to zero the map is saved if
 * lastChangeTime is newer than lastSaveTime, and the service leaves the foreground. Maps are kept
 * in a static registry keyed by filename, which outlives any one service instance; savingFilename
 * and loadingFilename decide which saver and loader results are acted on. All outcomes are
 * reported to the rest of the app as local broadcasts.
 */
package com.mivorio.dev550261.app509723;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Process-wide registry of cache maps keyed by cache filename, created on first registerCache.
     * startSave registers a map here before starting the saver, which is given only the filename.
     * Null or empty names are never stored, and a null map removes the entry, because
     * ConcurrentHashMap rejects null keys and values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file behind cache; empty until a file is switched to. Download and cancel
     * intents carry it, and downloader broadcasts are compared against it to compute isCurrent.
     */
    private String currentFilename = "";
    /**
     * File whose save is in flight. startSave skips a second save of the same name, and the saver
     * receiver ignores results for any other name; SAVED, CANCELLED and ERROR all reset it to "".
     */
    private String savingFilename;
    /**
     * File whose load is in flight. loadFile skips a repeat request for it, and the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only for this name.
     */
    private String loadingFilename;
    /**
     * File to load once the running save reports back; cleared by loadFile, by the LOADED handler,
     * and after the deferred load is started.
     */
    private String pendingFilename = "";
    /**
     * Time in millis of the last confirmed save, set only when the saver reports SAVED for
     * savingFilename.
     */
    private long lastSaveTime;
    /**
     * Time in millis of the last map change, bumped by the status listener, a normal load and a
     * merge. hasUnsavedChanges compares it with lastSaveTime: a change at 5000 after a save at
     * 4000 means unsaved.
     */
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Count of downloads this service is waiting on. download raises it before any check, and
     * every terminal path lowers it, clamped at zero. Reaching zero saves the map if changed and
     * calls stopForeground(true). Example: downloads A and B give 2; A finishing gives 1; an error
     * on B gives 0, which triggers the save and drops the notification.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight; null stands for none, since every removal path sets it back
     * to null once it is empty. isPending therefore checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Optional outside listener, called after the STATUS_CHANGE broadcast when it is not null.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Given to every map the service adopts, so a delete finished inside a map is reported as a
     * DELETED broadcast, or as an ERROR broadcast carrying the url and a formatted message.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction without a status listener; onCreate attaches cacheStatusListener, and
     * replaces the map first if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteCallback);

    /**
     * Turns downloader broadcasts into map updates, client broadcasts and counter changes. An
     * event is acted on when it was started for the current file, or when its url is already
     * loaded in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the broadcast has no filename or names another cache file,
            // so events for other files only touch this map when the url is loaded in it.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev550261.app509723.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isLoaded(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        // Recording the url lets the terminal events below recognise it and lower
                        // activeDownloads. The set ignores duplicates, so repeated DOWNLOADING
                        // events add nothing.
                        addPendingUrl(url);
                        broadcastDownloading(url, path);
                    }
                }
            }

            if ("com.mivorio.dev550261.app509723.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isLoaded(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.TO_PATH");
                        cache.setAvailable(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires only for the current file. A cancelled PendingIntent is
                        // swallowed, so the bookkeeping below still runs.
                        if (isCurrent && intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing
                                }
                            }
                        }
                        // Read before the url is removed from pendingUrls; afterwards isPending
                        // would always be false.
                        boolean pending = isCurrent || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Listeners hear DOWNLOADED even when this url was not counted, for
                        // example a loaded url from another file that was never requested here.
                        broadcastDownloaded(url, path);
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // The true argument also removes the notification that download()
                                // posted under the same id.
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the url is loaded in this map. The updater gets every
                    // extra of the original broadcast, with filename, key and path set explicitly,
                    // so it can record the file in that other cache file. startForegroundService
                    // is used, so on API 26+ the updater must enter the foreground soon after it
                    // starts.
                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (url != null && !url.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent appendIntent = new Intent("com.mivorio.dev550261.app509723.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        appendIntent.putExtras(intent.getExtras());
                                    }
                                    appendIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUDIO_CACHE_FILENAME", filename);
                                    appendIntent.putExtra("com.mivorio.dev550261.app509723.extra.KEY", url);
                                    appendIntent.putExtra("com.mivorio.dev550261.app509723.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, appendIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev550261.app509723.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isLoaded(url)) {
                        // Missing extras read as 0.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev550261.app509723.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev550261.app509723.extra.TOTAL_BYTES", 0);
                        String targetFilename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.TO_PATH");
                        // Shows only the last path segment: "/data/x/song.mp3" gives "song.mp3". A
                        // backslash is used only when there is no slash, so "C:\a\b.mp3" gives
                        // "b.mp3". A name with no separator is shown whole, and a null path leaves
                        // it "".
                        String displayName = "";
                        if (targetFilename != null) {
                            int slashIndex = targetFilename.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = targetFilename.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                displayName = targetFilename.substring(slashIndex + 1);
                            } else {
                                displayName = targetFilename;
                            }
                        }
                        // The builder is shared, so the content text set here stays on it until
                        // download() resets it to "".
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground in download(), so progress replaces
                        // the foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancel only changes the item status and, for counted urls, the counter; no client
            // broadcast is sent from here.
            if ("com.mivorio.dev550261.app509723.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isLoaded(url)) {
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                        // Only urls counted by this service lower activeDownloads; events for a
                        // url that is merely loaded change status only.
                        if (isCurrent || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev550261.app509723.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isLoaded(url)) {
                        cache.setStatus(url, CacheItem.CacheState.ERROR);
                        // Despite the variable name this extra holds the error text. Without text,
                        // a plain ERROR broadcast with an empty FILE extra goes out.
                        String fName = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                        if (fName != null && fName.length() > 0) {
                            broadcastErrorMessage(fName);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the file in savingFilename, so results for other files are
     * dropped. Each of the three outcomes frees the saving slot and then starts any load that was
     * waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadFile clears pendingFilename itself when it starts the load. The
                        // assignment after it also clears the name when loadFile skipped the load
                        // because that file was already loading.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev550261.app509723.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev550261.app509723.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, set by loadIfNotMissing, another
     * file's map is folded into the active one and that file is removed. Without it, a load of the
     * current file is adopted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev550261.app509723.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // The merge is skipped, and nothing is broadcast, when the loaded file is
                        // the current one or no map was registered under its name.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                // merge the current cache into the loaded one, then drop the loaded file
                                cacheMap.deleteCallback = cacheDeleteCallback;
                                cacheMap.statusListener = cacheStatusListener;
                                if (cacheMap != cache && cache != null) {
                                    // The current map's items are merged into the loaded map, not
                                    // the other way round, and the loaded map then takes over as
                                    // cache.
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                // Registering the merged map under currentFilename means the next
                                // save of the current file writes the merged contents; with an
                                // empty currentFilename, registerCache does nothing.
                                registerCache(currentFilename, cache);
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the merged data already lives
                                    // in the active map.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flags the file so loadIfNotMissing will not request it again;
                                // the registry entry is dropped next.
                                markNotFound(AudioCacheService.this, filename);
                                unregisterCache(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the map as changed, so the next saveIfChanged writes the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // Results for a file that is no longer current are ignored, which keeps a slow
                    // load from replacing a map the user already switched away from.
                    if (filename.equals(currentFilename)) {
                        // switchCache with reuse true adopts the registered map for this name and
                        // merges any items collected in the previous map into it. If no map is
                        // registered it makes a new one, and loadFile skips the new request
                        // because this file is still in loadingFilename.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Counting the load as a change means the next saveIfChanged writes back
                        // whatever the merge added.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev550261.app509723.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            // In merge mode a missing file is flagged so it is not asked for again. Otherwise an
            // error is reported only when the file is the one being loaded.
            if ("com.mivorio.dev550261.app509723.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }

            if ("com.mivorio.dev550261.app509723.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
                // Merge-mode errors are dropped without flagging the file, so a later
                // loadIfNotMissing can try it again.
                if (intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads that belong to a cache file other
     * than the current one; KEY holds the download url.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.PATH");
                    // If the broadcast carries AUTOPLAY and a PendingIntent, the intent is fired;
                    // a cancelled intent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing
                            }
                        }
                    }
                    // A url is counted here only if it is still in pendingUrls. The downloader
                    // receiver removes a loaded url before it forwards, so such a download lowers
                    // activeDownloads only once.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Listeners get DOWNLOADED whether or not the url was counted; only the
                        // counter bookkeeping differs.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // A cancel or error from the updater only releases the counter for a pending url; the
            // map and clients are left alone.
            if ("com.mivorio.dev550261.app509723.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev550261.app509723.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    private void unregisterCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Always saves the current file. Nothing happens when the file name is empty or a save of that
     * file is already running, because startSave checks both.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSave(currentFilename, cache);
        }
    }

    /**
     * Writes "notfound_" plus the filename into the private "AudioCacheService" preferences, which
     * loadIfNotMissing reads. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map before starting the saver, because the intent carries only the filename.
     * savingFilename is set before the start, so a second request for the same file is dropped
     * until SAVED, CANCELLED or ERROR arrives.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * With no registered map, a fresh empty map is registered and a load is requested, and the
     * reuse flag has no effect. With a registered map, the callbacks are attached again, since the
     * map may have come from the static registry after onDestroy cleared them. The previous map's
     * items are merged into it only when reuse is true.
     */
    private void switchCache(String filename, boolean reuse) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(cacheDeleteCallback);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            cacheMap.deleteCallback = cacheDeleteCallback;
            cacheMap.statusListener = cacheStatusListener;
            if (reuse && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Set last, after cache points at the map for this file.
        currentFilename = filename;
    }

    /**
     * Both times start at 0, so this is false until a status change, a load or a merge bumps
     * lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        boolean result = lastChangeTime > lastSaveTime;
        return result;
    }

    /**
     * Built once and reused for every download notification. The "audio_cache" channel it names is
     * created in onCreate on API 26+, where a notification on a channel that does not exist is not
     * shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * A repeat request for the file already in loadingFilename is skipped. Loads use startService,
     * so the loader is not required to enter the foreground.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev550261.app509723.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Every client broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process whose filters match receive it.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The three ERROR variants share one action and differ only in extras: this one puts "" in
     * FILE, the next puts a message in FILE, and the two-argument one puts its first argument in
     * FILE (callers pass a url) and the text in ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev550261.app509723.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * The order matters: the broadcast manager must exist before any receiver is registered, and
     * the channel before any notification is posted. Each receiver is registered at most once,
     * guarded by its null field.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Both are given a context before anything uses them; download() calls
        // NetworkState.isConnected().
        NetworkState.init(this);
        AudioCacheMap.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW posts the progress notification without sound, and VISIBILITY_SECRET
        // keeps it off the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.EMPTY is replaced so the service never writes into the shared empty
        // sentinel map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheDeleteCallback);
        }
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev550261.app509723.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev550261.app509723.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev550261.app509723.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev550261.app509723.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev550261.app509723.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev550261.app509723.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev550261.app509723.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev550261.app509723.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Callers must set an action, because intent and its action are dereferenced without null
     * checks. START_NOT_STICKY keeps the system from restarting the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;
        String action = intent.getAction();
        // START only brings the service up, so onCreate registers the receivers.
        if (action.equals("com.mivorio.dev550261.app509723.AudioCache.action.START")) {
            // do nothing
        } else
        if (action.equals("com.mivorio.dev550261.app509723.AudioCache.action.SAVE_CACHE")) {
            String filenameFromIntent = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
            String filenameToSave = filenameFromIntent;
            // With no filename in the intent, the current file is saved; if both are empty,
            // startSave does nothing.
            if ((filenameToSave == null || filenameToSave.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filenameToSave = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when lastChangeTime is newer than
            // lastSaveTime; without it the save always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges() ) {
                saveCache(filenameToSave);
            }
        } else
        if (action.equals("com.mivorio.dev550261.app509723.AudioCache.action.LOAD_CACHE")) {
            String filenameFromIntent = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
            String filenameToLoad = filenameFromIntent;
            if ((filenameToLoad == null || filenameToLoad.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filenameToLoad = currentFilename;
            }
            loadFile(filenameToLoad);
        } else
        if (action.equals("com.mivorio.dev550261.app509723.AudioCache.action.SET_ITEM")) {
        } else
        if (action.equals("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT");
            // The returned success flag is not used here.
            download(key, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.mivorio.dev550261.app509723.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FROM_URI");
            deleteCached(key);
        }
        return result;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so no broadcast arrives while the service tears down.
     * saveIfChanged must run while cache still points at the map. The callbacks are then cleared,
     * because the map stays in the static registry and would otherwise keep calling into this
     * destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder is built around this instance on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Returns true when the url is already pending (nothing changes), already cached with its file
     * on disk, or queued for download. The counter is raised and the service enters the foreground
     * before any check; every path that returns true either undoes the raise or leaves it for the
     * url's terminal event.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && url != null && url.length() > 0) {
            // An existing file is reused unless overwrite is set. If the path is recorded but the
            // file is gone, the code falls through to a fresh download.
            if (!overwrite && cache.isInCache(url)) {
                String target = cache.getPath(url);
                File targetFile = new File(target);
                if (targetFile.exists()) {
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", url);
                    alreadyIntent.putExtra("com.mivorio.dev550261.app509723.extra.TO_PATH", target);
                    localBroadcastManager.sendBroadcast(alreadyIntent);
                    // Undoes the raise made above, because no downloader event will follow for
                    // this url.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (NetworkState.isConnected()) {
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                // The cache directory is created before the downloader writes into it; an existing
                // directory is fine.
                new File(cache.getDirectory()).mkdirs();
                String path = cache.generatePath(url);
                // The path is stored in the map before the intent is built, so TO_PATH holds
                // exactly the path the map records.
                cache.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev550261.app509723.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.mivorio.dev550261.app509723.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", autoplay);
                // This tag is what later makes the downloader's broadcasts count as isCurrent; a
                // switchToFile before they arrive sends them to the updater instead.
                intent.putExtra("com.mivorio.dev550261.app509723.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev550261.app509723.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev550261.app509723.extra.OVERWRITE", false);
                ArrayList<String> noHtml = new ArrayList<>();
                noHtml.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev550261.app509723.extra.UNACCEPTABLE_MIME_TYPES", noHtml);
                startService(intent);
                // Recorded after the start, but the broadcasts are handled later on the main
                // thread, so the url is pending by the time they arrive.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadWithoutAutoplay(String url) {
        boolean result = download(url, false, false, null);
        return result;
    }

    /**
     * A cancel is sent only for QUEUED or DOWNLOADING items. Status and counter change only when
     * the downloader later sends CANCELLED.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev550261.app509723.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", url);
                cancelIntent.putExtra("com.mivorio.dev550261.app509723.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when cache is null, the url is empty, there is no network connection or the
     * url is not in the cache. Otherwise it returns true at once, before the asynchronous delete
     * finishes. A file already missing from disk is marked unavailable on the spot, without a
     * DELETED broadcast.
     */
    public final boolean deleteCached(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            if (NetworkState.isConnected()) {
                if (cache.isInCache(url)) {
                    final String deletePath = cache.getPath(url);
                    if (deletePath != null && deletePath.length() > 0) {
                        File file = new File(deletePath);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    // On success the item stays in the map as not available and
                                    // READY; on failure an ERROR broadcast carries the url and the
                                    // formatted path message.
                                    if (result) {
                                        cache.setAvailable(url, false);
                                        cache.setStatus(url, CacheItem.CacheState.READY);
                                        broadcastDeleted(url, deletePath);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, deletePath));
                                    }
                                }
                            });
                            deleteTask.execute(deletePath);
                        } else {
                            cache.setAvailable(url, false);
                            cache.setStatus(url, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each of these lookups falls back to a default once onDestroy has set cache to null: an empty
     * item, false, or "".
     */
    public final CacheItem getCacheItem(String url) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(url);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean isLoaded(String url) {
        boolean result;
        if (cache != null) {
            result = cache.isLoaded(url);
        } else {
            result = false;
        }
        return result;
    }

    public final boolean isInCache(String url) {
        boolean result;
        if (cache != null) {
            result = cache.isInCache(url);
        } else {
            result = false;
        }
        return result;
    }

    public final String getCachePath(String url) {
        String result;
        if (cache != null) {
            result = cache.getPath(url);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Skips files flagged by markNotFound and the current file. Otherwise it asks the loader for a
     * merge-mode load, which the loader receiver folds into the active map before deleting the
     * source file.
     */
    public final void loadIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean proceed;
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            proceed = !notfound;
            if (proceed) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switching to the file already current does nothing. When a file is current, its map is
     * registered and saved, and the new file's map is adopted without merging. With no current
     * file, reuse is true, so items collected before any file was chosen carry over into the new
     * file's map.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, cache);
                    saveCache(currentFilename);
                    switchCache(filename, false);
                } else {
                    switchCache(filename, true);
                }
                return;
            }
            // Reached only after onDestroy has set cache to null; the new file's map is adopted,
            // or a new one is created and loaded.
            switchCache(filename, false);
        }
    }

    /**
     * These setters do nothing once cache is null; otherwise the change goes straight to the
     * active map.
     */
    public final void setItemProgress(String url, int progressPercent) {
        if (cache != null) {
            cache.setProgress(url, progressPercent);
        }
    }

    public final void setItemAvailable(String url, boolean available) {
        if (cache != null) {
            cache.setAvailable(url, available);
        }
    }

    public final void setItemStatus(String url, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(url, state);
        }
    }

    /**
     * Field initialisers run in declaration order when the service is constructed, so this
     * listener already exists when onCreate attaches it, even though it is declared last. Each
     * status change bumps lastChangeTime, which is what lets saveIfChanged write, and is broadcast
     * with the state's enum name and the url in FILE.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev550261.app509723.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev550261.app509723.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev550261.app509723.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    };
}
