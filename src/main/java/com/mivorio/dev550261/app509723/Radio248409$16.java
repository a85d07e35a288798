/*
 * Fills the outer Radio248409's track info fields when a lookup for one audio item returns,
 * removes dialog 3, then shows dialog 2. Title and description come from the item; artist, album
 * and year come from the result, or are blanked when it is null.
 */
package com.mivorio.dev550261.app509723;

final class Radio248409$16
    implements TrackInfoListener
{
    final Radio248409 outer;
    final AudioItem item;

    Radio248409$16(Radio248409 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoLayout();
        outer.showDialog(2);
    }
}
