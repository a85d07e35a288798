/*
 * Passes remote lookup results for one AudioItem back to Radio248407: Shoutcast info goes to
 * showTrackInfo with that item, and an HTML result is kept as lastBadHtml only for codes -1 and
 * -3.
 */
package com.mivorio.dev550261.app509723;

final class Radio248407$15 implements RemoteInfoTask.DownloadListener {

    final Radio248407 this$0;
    final AudioItem val$item;

    Radio248407$15(Radio248407 radio248407, AudioItem audioitem) {
        this.this$0 = radio248407;
        this.val$item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastinfo);
    }

    @Override
    public final void onHtmlResult(String s, int i) {
        switch (i) {
        case -1: 
        case -3: 
            this.this$0.lastBadHtml = s;
            return;

        default:
            return;
        }
    }
}
