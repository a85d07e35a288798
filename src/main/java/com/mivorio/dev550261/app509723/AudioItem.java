package com.mivorio.dev550261.app509723;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items are never changed after they are made: by the playlist builder,
 * by the playlist loader, or from a Parcel.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in the X_track_types arrays and the saved playlist file by its
     * name in lower case ("asset", "file", "live_stream", "playlist"). A playlist entry is replaced
     * by the streams it lists when the playlist is expanded, so it never reaches a built playlist.
     */
    public enum TrackType {
        ASSET, FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromToken(String token) {
            return valueOf(token.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", null, null, null, null);

    public final String url;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType type;

    public AudioItem(String url, String title, String description, String album, String artist, String year, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which may be downloaded into the cache.
     */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /**
     * The url is a public address (not a file inside the app) and may be shown or shared.
     */
    public boolean isUrlShareable() {
        return type != null && !isAsset();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(album);
        parcel.writeString(artist);
        parcel.writeString(year);
        parcel.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            String url = parcel.readString();
            String title = parcel.readString();
            String description = parcel.readString();
            String album = parcel.readString();
            String artist = parcel.readString();
            String year = parcel.readString();
            String type = parcel.readString();
            return new AudioItem(url, title, description, album, artist, year, type != null ? TrackType.valueOf(type) : null);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
