package com.mivorio.dev794332.app1074802;

import android.widget.Toast;

final class Audio628739$19 implements Runnable {
    final Audio628739 activity;

    Audio628739$19(Audio628739 audio628739) {
        this.activity = audio628739;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Closes dialog 3, then shows a long toast because the track info could not be fetched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
