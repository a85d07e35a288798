/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev550261.app509723;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Radio236451 owner;

    final AudioItem item;

    ShowTrackInfoListener(Radio236451 radio236451, AudioItem item) {
        owner = radio236451;
        this.item = item;
    }

    // Public Methods
    // --------------
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Radio236451.access$5200(owner);
        owner.trackInfoItemTitle = item.title;
        // A null TrackInfo blanks artist, title and album, and dialog 2 is still shown with the
        // item's own title and description; details are blanked in either case.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoTitle = info.title;
            owner.trackInfoAlbum = info.album;
        } else {
            owner.trackInfoArtist = owner.trackInfoTitle = owner.trackInfoAlbum = "";
        }
        owner.trackInfoDetails = "";
        owner.trackInfoItemDescription = item.description;
        Radio236451.access$5000(owner);
        owner.trackInfoDialogShowing = true;
        Radio236451.access$5400(owner);
        owner.showDialog(2);
    }
}
