/*
 * Loads a saved audio cache file on the IntentService worker thread and registers its map. It then
 * broadcasts one local result action whose name ends in the outcome. Requests run one at a time in
 * arrival order.
 */
package com.mivorio.dev550261.app509723;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.FILENAME");
        // The result starts as ERROR, so a missing or empty FILENAME still broadcasts ERROR and
        // registers nothing.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            // A file that does not exist is reported as FILE_NOT_FOUND rather than ERROR, and no
            // map is registered.
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // The map is registered only after the whole file has been read. If load
                    // throws, the registry is left unchanged.
                    AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                    result = "LOADED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev550261.app509723.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev550261.app509723.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back as it came in, false when absent, so the receiver sees
        // what the request asked for.
        broadcast.putExtra("com.mivorio.dev550261.app509723.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev550261.app509723.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
