/*
 * Checks Playlist without services. One test builds from four resource arrays served through
 * PlaylistManagerTest.withTrackArrays and reads back each item's kind. The other feeds lists of
 * lines to parsePlaylistFile in .pls and .m3u form.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    @Test
    public void buildsFromTheResourceArraysWithoutExpanding() {
        final String[][] arrays = {{"one.wav", "http://127.0.0.1:8765/files/two.wav", "http://127.0.0.1:8765/live/radio248407_a.wav"},
                {"One", "Two", "Three"}, {"d1", "d2", "d3"}, {"asset", "file", "live_stream"}};
        // The wrapper gives the builder the patched resources, so ids 1 to 4 map to files, titles,
        // descriptions and types.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return PlaylistManagerTest.withTrackArrays(super.getResources(), arrays);
            }
        };
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context, 1, 2, 3, 4);
        builder.name = "Audio617315/playlist_509723_550261_617315";
        Playlist playlist = builder.build();

        // isExpandable takes the types id and the files id. It is false while no type is
        // "playlist", and true once the last type becomes "playlist", because the arrays are read
        // at each call.
        assertFalse(Playlist.isExpandable(context, 4, 1));
        assertEquals(3, playlist.size());
        assertEquals("Audio617315", playlist.folder);
        // An asset track cannot be shared by URL, a plain file URL can be cached, and a live
        // stream cannot.
        assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).isUrlShareable());
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(2).type.isLiveStream() && !playlist.getItem(2).isCacheable());
        assertEquals(0, playlist.getCurrentIndex());
        arrays[3][2] = "playlist";
        assertTrue(Playlist.isExpandable(context, 4, 1));
    }

    @Test
    public void parsesPlsAndM3uFiles() throws Exception {
        URL base = new URL("http://127.0.0.1:8765/playlists/list.pls");
        // The entries are out of order and partial, yet the result follows entry numbers. Only
        // entry 2 has a Title, so entry 1 takes the default "Entry"; neither has a description, so
        // both take the default description.
        List<AudioItem> pls = Playlist.PlaylistBuilder.parsePlaylistFile(base, Arrays.asList("[playlist]", "NumberOfEntries=2",
                "File2=http://127.0.0.1:8765/live/b.wav", "Title2=Bee", "File1=http://127.0.0.1:8765/live/a.wav", "Length1=-1", "Version=2"),
                "Entry", "Entry description");
        assertEquals(2, pls.size());
        assertEquals("http://127.0.0.1:8765/live/a.wav", pls.get(0).url);
        assertEquals(Arrays.asList("Entry", "Bee"), Arrays.asList(pls.get(0).title, pls.get(1).title));
        assertEquals("Entry description", pls.get(1).description);

        // #EXTINF names the next URL line and keeps everything after its first comma, commas
        // included. "../live/a.wav" resolves against the base URL, while blank lines and "#"
        // comments are skipped. An entry without #EXTINF takes the default title and the null
        // default description and is a live stream.
        List<AudioItem> m3u = Playlist.PlaylistBuilder.parsePlaylistFile(base, Arrays.asList("#EXTM3U", "#EXTINF:-1,Station, One",
                "../live/a.wav", "", "# comment", "http://127.0.0.1:8765/live/c.wav"), "Entry", null);
        assertEquals(2, m3u.size());
        assertEquals("http://127.0.0.1:8765/live/a.wav", m3u.get(0).url);
        assertEquals(Arrays.asList("Station, One", "Entry"), Arrays.asList(m3u.get(0).title, m3u.get(1).title));
        assertTrue(m3u.get(1).type.isLiveStream());
        assertNull(m3u.get(1).description);
    }
}
