/*
 * Drives SetRingtoneService directly, without a screen, and checks the broadcast it sends back for
 * each request. setUp writes a four-byte track file and registers a local receiver for the
 * RINGTONE_SET and ERROR actions; setAs then runs one request synchronously and takes its single
 * reply. One test follows a copied file into MediaStore and the default sound setting, the other
 * checks that a live stream and an absent file are both refused.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of every action and extra key the service uses; appending a name gives, for instance,
     * the RINGTONE_SET action.
     */
    private static final String S = "com.mivorio.dev550261.app509723.SetRingtoneService.";

    private final List<Intent> replies = new ArrayList<>();
    private Application application;
    private File track;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        track = new File(application.getFilesDir(), "bell.wav");
        FileOutputStream out = new FileOutputStream(track);
        // Four bytes are written so the copy can be checked by length later.
        out.write(new byte[] { 1, 2, 3, 4 });
        out.close();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /** Starts the service with the extras the screens send and returns its reply. */
    private Intent setAs(AudioItem item, int ringtoneType) {
        Intent intent = new Intent(application, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", "Audio229661");
        intent.putExtra(S + "RINGTONE_TYPE", ringtoneType);
        // handleIntent runs onHandleIntent on the test thread, and idling the main looper then
        // delivers the local broadcast; exactly one reply must have arrived, and removing it
        // leaves replies empty for the next call.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        return replies.remove(0);
    }

    @Test
    public void copiesTheTrackAndSetsItAsTheDefaultSound() throws Exception {
        AudioItem item = new AudioItem(track.getPath(), "Bell", "", null, null, null, AudioItem.TrackType.FILE);
        ContentResolver resolver = application.getContentResolver();
        Intent reply = setAs(item, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(S + "RINGTONE_SET", reply.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, reply.getIntExtra(S + "RINGTONE_TYPE", 0));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification URI must point at a MediaStore row titled Bell, flagged as a
        // notification and no longer pending.
        Cursor row = resolver.query(uri, new String[] { MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.MediaColumns.IS_PENDING }, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Bell", row.getString(0));
        assertEquals(1, row.getInt(1));
        assertEquals(0, row.getInt(2));
        row.close();
        InputStream copy = resolver.openInputStream(uri);
        // Reading into an 8-byte buffer returns 4, the size written in setUp, so the copy holds
        // the whole file.
        assertEquals(4, copy.read(new byte[8]));
        copy.close();
    }

    @Test
    public void refusesALiveStreamOrAMissingFile() {
        AudioItem stream = new AudioItem("http://127.0.0.1:8765/live/one.mp3", "Live", "", null, null, null,
                AudioItem.TrackType.LIVE_STREAM);
        // A live stream is refused with an ERROR reply.
        assertEquals(S + "ERROR", setAs(stream, RingtoneManager.TYPE_ALARM).getAction());
        AudioItem missing = new AudioItem(new File(track.getParent(), "none.wav").getPath(), "None", "", null, null, null,
                AudioItem.TrackType.FILE);
        Intent reply = setAs(missing, RingtoneManager.TYPE_RINGTONE);
        assertEquals(S + "ERROR", reply.getAction());
        // A file that does not exist also gives ERROR, with a message naming the track's title.
        assertEquals("Unable to set None as a sound", reply.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE"));
    }
}
