/*
 * Listener bound to one audio item that passes fetched Shoutcast info with that item to
 * Radio197632.access$3100 and may keep status text on the outer object.
 */
package com.mivorio.dev550261.app509723;

final class Radio197632$15 implements ShoutcastInfoFetcher.Listener
{
	final AudioItem val$item;
	final Radio197632 this$0;
	
	Radio197632$15(final Radio197632 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		Radio197632.access$3100(this.this$0, this.val$item, shoutcastInfo);
	}
	
	@Override
	public final void onStatus(final String lastBadHtml, final int status) {
		// Only the -1 and -3 status codes keep the text.
		if (status != -3 && status != -1) {
			return;
		}
		this.this$0.lastBadHtml = lastBadHtml;
	}
}
