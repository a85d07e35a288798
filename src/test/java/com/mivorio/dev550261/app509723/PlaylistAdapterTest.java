package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsTheTracksAndHandsOnTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"first", "", "third"}, new String[] {"asset", "asset", "asset"});
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> events.add("click " + position),
                (menu, position) -> {
                    events.add("menu " + position);
                    menu.add(6, position, 0, "Track info");
                }, null, R.layout.playlist_row));
        activity.setContentView(list);
        ((PlaylistAdapter) list.getAdapter()).setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("B", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
        assertTrue(list.getChildAt(2).isActivated() && list.getChildAt(2).isSelected());
        assertFalse(second.isActivated());
        assertEquals("C", ((PlaylistAdapter) list.getAdapter()).getItem(2).title);

        second.performClick();
        second.performLongClick();
        assertEquals("click 1", events.get(0));
        assertEquals("menu 1", events.get(1));
    }
}
