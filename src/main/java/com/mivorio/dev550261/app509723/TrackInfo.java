package com.mivorio.dev550261.app509723;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset track: title, artist, album and year, "" where a tag is missing.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The shared instance a failed lookup gives; callers compare with ==. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0;
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
