package com.mivorio.dev710560.app762733;

import android.os.AsyncTask;

/**
 * Type of every screen's track-info task field: the Shoutcast lookup and the file metadata tasks.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
