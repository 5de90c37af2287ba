package com.Jalteria.djopus.bella.ciao.terbaru;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Finds off the main thread where to play an item from: its downloaded copy when the cache holds
 * the track and its file is there, else its location. An item with no location, or a local file
 * that is missing, gives onMessage with -1; a remote track with no network gives -3. onResult
 * follows on the main thread, with null after an error.
 */
public class TrackTask extends AsyncTask<Void, Void, TrackResult> {
    public interface Callback {
        void onResult(TrackResult result);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final AudioCacheService audioCacheService;
    private final AudioItem item;
    private final Callback callback;
    /**
     * This is set only by fail on the worker thread and read in onPostExecute; null means success.
     */
    private String message;
    private int code;

    public TrackTask(final Context context, final AudioCacheService audioCacheService, final AudioItem item, final Callback callback) {
        // The application context is kept, so a task outliving its Activity does not hold that
        // Activity.
        this.context = context.getApplicationContext();
        this.audioCacheService = audioCacheService;
        this.item = item;
        this.callback = callback;
    }

    private TrackResult fail(final String message, final int code) {
        this.message = message;
        this.code = code;
        return null;
    }

    @Override
    protected TrackResult doInBackground(final Void... params) {
        final String location = item.location;
        // An empty location fails the same way as a missing one.
        if ((location == null) || (location.length() <= 0))
            return fail(context.getString(R.string.no_track_location), -1);
        if ((audioCacheService != null) && audioCacheService.isFileCached(location)) {
            final String path = audioCacheService.getFilePath(location);
            // A cached entry whose file has gone falls back to the location below.
            if (new File(path).exists())
                return new TrackResult(path);
        }
        // Only remote tracks need the network; a local path must exist instead.
        if (location.startsWith("http://") || location.startsWith("https://")) {
            if (!NetworkChecker.isAvailable())
                return fail(context.getString(R.string.no_network), -3);
        } else if (!new File(location).exists()) {
            return fail(context.getString(R.string.file_not_found, location), -1);
        }
        return new TrackResult(location);
    }

    @Override
    protected void onPostExecute(final TrackResult result) {
        // The message comes first, so onResult(null) always follows an explained error.
        if (message != null)
            callback.onMessage(message, code);
        callback.onResult(result);
    }
}
