/*
 * Fills the Radio248407 track-info fields when track info for one AudioItem arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; artist, album and
 * year come from the TrackInfo, or are set to empty strings when it is null, and the Shoutcast
 * text is always cleared.
 */
package com.mivorio.dev550261.app509723;

final class Radio248407$16 implements TrackInfoListener {

    final Radio248407 this$0;
    final AudioItem val$item;

    Radio248407$16(Radio248407 radio248407, AudioItem audioitem) {
        this.this$0 = radio248407;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this$0.trackInfoTitle = this.val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDisplay();
        this.this$0.showDialog(2);
    }
}
