/*
 * Listener for a Shoutcast info download tied to one AudioItem: on success it passes the item and
 * the info to Radio177305 through access$3100, and errors -3 and -1 store the returned page in
 * lastBadHtml.
 */
package com.mivorio.dev550261.app509723;

final class Radio177305$15 implements ShoutcastInfoDownloader.DownloadListener {
	final Radio177305 radio;
	final AudioItem item;

	Radio177305$15(Radio177305 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info) {
		Radio177305.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String html, int error) {
		// the page is kept only for these two error codes
		switch (error) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			// Any other error code leaves lastBadHtml unchanged.
			default:
		}
	}
}
