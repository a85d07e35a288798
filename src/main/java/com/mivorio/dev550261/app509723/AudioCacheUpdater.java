/*
 * Marks a downloaded file in a named cache file on the worker thread while running in the
 * foreground. It then broadcasts SAVED or ERROR. The map to edit comes from AudioCacheService's
 * registry when one is registered there, so a live map and its other entries get saved with the
 * change. Otherwise the map comes from the file on disk, or is a new map when there is no file.
 */
package com.mivorio.dev550261.app509723;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the registered map of
 * that file, else the file read from disk (or a new one), gets the KEY's PATH as available and
 * downloaded and is written back. SAVED echoes KEY, PATH and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if (intent == null || !"com.mivorio.dev550261.app509723.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.PATH");
        Intent broadcast;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // Reading the file first keeps the entries already saved in it, and save below
                // writes them all back together with this change.
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // Each setter creates the KEY's entry when it is missing. setPath stores the path
            // relative to the cache directory when it lies inside that directory. The status is
            // set last, so a status listener told of DOWNLOADED already finds the path and the
            // available flag in place.
            map.setPath(key, path);
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            broadcast = new Intent("com.mivorio.dev550261.app509723.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.mivorio.dev550261.app509723.extra.PATH", path);
            broadcast.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT");
            broadcast.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            // An IOException from either load or save ends here. ERROR carries no PATH and no
            // autoplay extras; only KEY is added below.
            broadcast = new Intent("com.mivorio.dev550261.app509723.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev550261.app509723.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
