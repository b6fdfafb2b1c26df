package com.mivorio.dev794332.app1074802;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; the info fields are left as they are.
 */
final class TrackInfoErrorRunnable
implements Runnable
{
	private final Audio628747 owner;

	TrackInfoErrorRunnable(final Audio628747 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so this runnable belongs on the main
		// thread.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
