/*
 * Shows track info for one audio item from the item alone: it removes dialog 3, blanks artist,
 * album, year and shoutcast, sets the title and description, then shows dialog 2. Unlike
 * Radio248409$16, it refreshes the layout before the fields are set.
 */
package com.mivorio.dev550261.app509723;

final class Radio248409$17
    implements Runnable
{
    final Radio248409 outer;
    final AudioItem item;

    Radio248409$17(Radio248409 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfoLayout();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
