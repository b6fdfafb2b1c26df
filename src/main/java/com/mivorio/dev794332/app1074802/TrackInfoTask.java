package com.mivorio.dev794332.app1074802;

import android.os.AsyncTask;

// The base of the tasks that fetch a track's info in the background; the screens keep the running
// one to cancel it, and a cancelled task delivers nothing
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
