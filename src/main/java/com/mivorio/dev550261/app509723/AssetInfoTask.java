/*
 * Reads an asset track's tags on a background thread and hands the result to a listener on the
 * main thread. The caller passes one AssetFileDescriptor to execute, and the task takes over
 * closing it.
 */
package com.mivorio.dev550261.app509723;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes; TrackInfo.empty() when
 * they can't be read.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancelable {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick this asset's bytes out of the file that the descriptor
            // points into, so the retriever reads nothing beyond the asset.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // The finally block runs on both the success and the failure path. The retriever is
            // released before the descriptor it reads from is closed.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // This runs on the main thread, and AsyncTask skips it when the task was cancelled.
        listener.onTrackInfoReceived(info);
    }
}
