/*
 * Runs as an IntentService, so requests are handled on a worker thread, one at a time.
 * onHandleIntent checks the AudioItem. copyToMediaStore then picks the folder for the requested
 * sound type, opens the source through openSource, writes the audio and inserts a media store row.
 * The returned row URI becomes the default sound through RingtoneManager. The outcome goes out as
 * a local broadcast that carries the sound type.
 */
package com.mivorio.dev550261.app509723;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist item to the shared ringtone, notification or alarm folder, registers it with
 * the media store and makes it the default sound of that type. Answers with the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev550261.app509723.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so no reply is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type defaults to TYPE_RINGTONE.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        // Live streams and items missing a url or type cannot be copied to a file.
        if (item == null || item.url == null || item.type == null || item.type.isLiveStream()) {
            reply = new Intent(ACTION_ERROR);
            reply.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_not_a_file));
        } else {
            try {
                Uri uri = copyToMediaStore(item, folder, ringtoneType);
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                reply = new Intent(ACTION_RINGTONE_SET);
            } catch (IOException | SecurityException e) {
                reply = new Intent(ACTION_ERROR);
                reply.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error_copy, item.title));
            }
        }
        // Local broadcasts match filters as usual, so a receiver's filter must list
        // CATEGORY_DEFAULT to get these replies.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory;
        // Any other type, such as TYPE_ALL, throws and so produces an ERROR reply.
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            throw new IOException("Invalid type: " + ringtoneType);
        }
        String fileName = Uri.parse(item.url).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.url));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, matching the chosen folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String relativePath = directory + "/";
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
        // From API 29 the row is placed by RELATIVE_PATH and stays pending, hidden from other
        // apps, until the data is written. Earlier versions point DATA at a file written directly.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // The source is opened before any write and closed in the finally block, whichever branch
        // ran; copy closes only the output.
        InputStream in = openSource(item, folder);
        try {
            if (Build.VERSION.SDK_INT < 29) {
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
            }
            // Below API 29 the file already exists when its row is inserted. From 29 the row must
            // exist first, because its URI is the write target, and clearing IS_PENDING afterwards
            // publishes the finished file.
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("Media store refused " + fileName);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                copy(in, resolver.openOutputStream(uri));
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /** Opens the item: an asset under the playlist's folder, a web address or a local file. */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder sounds and url bell.mp3 open the asset sounds/bell.mp3; a null or
            // empty folder opens bell.mp3.
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        }
        Uri uri = Uri.parse(item.url);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(uri.getScheme() == null ? item.url : uri.getPath());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream may return null; turning that into an IOException routes it to the
        // ERROR reply.
        if (out == null) {
            throw new FileNotFoundException("No output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
