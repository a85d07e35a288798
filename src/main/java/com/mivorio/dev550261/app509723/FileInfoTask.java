/*
 * Reads a track's metadata on a background thread and hands it to the listener on the main thread.
 * The data-source call is chosen by URL scheme, any RuntimeException from the retriever yields
 * TrackInfo.empty() instead of failing the task, and the retriever is released either way.
 */
package com.mivorio.dev550261.app509723;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a local path or an http(s) URL; TrackInfo.empty() when they can't be
 * read.
 */
public class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements Cancelable {

    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Remote sources use the overload taking request headers; the empty map adds none.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoReceived(info);
    }
}
