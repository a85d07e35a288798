/*
 * Listener bound to one AudioItem. A finished remote info download goes to the owning
 * Audio226810's showShoutcastData with that item, and a failure may record its message in
 * infoErrorMessage.
 */
package com.mivorio.dev550261.app509723;

	final class Audio226810$16 implements RemoteInfoTask.DownloadListener {
		final Audio226810 outer;
		final AudioItem item;

		Audio226810$16(Audio226810 audio226810, AudioItem item) {
			outer=audio226810;
			this.item=item;
		}

		@Override
		public final void onResult(ShoutcastInfo info) {
			outer.showShoutcastData(item, info);
		}

		@Override
		public final void onFailure(String msg, int rc) {
			// Only these result codes keep the message.
			switch (rc) {
			case -3:
			case -1:
				outer.infoErrorMessage=msg;
				break;
			}
		}
	}
