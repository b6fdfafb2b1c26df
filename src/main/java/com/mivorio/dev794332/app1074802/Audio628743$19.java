package com.mivorio.dev794332.app1074802;

import android.widget.Toast;

final class Audio628743$19 implements Runnable {
	final Audio628743 owner;

	Audio628743$19(Audio628743 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		// Track info fields are left as they were; only the dialog is removed and a toast shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
