package com.mivorio.dev794332.app1074802;

import android.os.Handler;
import android.os.Looper;

// Runs a tick on the main thread at a fixed interval, from start() until stop()
public class BlinkController {

	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	// A second start restarts the one loop rather than adding another
	public void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}

}
