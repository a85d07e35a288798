package com.mivorio.dev550261.app509723;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio197632$18 implements Runnable
{
	final Radio197632 this$0;
	
	Radio197632$18(final Radio197632 this$0) {
		super();
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
