package com.ixlerel.dev16586.app793254;

import android.os.AsyncTask;

/** A background read of a track's info, which its screen cancels when it goes. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
