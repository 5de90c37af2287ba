package com.Jalteria.djopus.bella.ciao.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags: artist, album and year.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    private static String orEmpty(final String value) {
        return (value != null) ? value : "";
    }

    /**
     * Reads the tags of a file or URL with MediaMetadataRetriever; null when it holds none. It
     * throws a RuntimeException when the track can't be read.
     */
    static TrackInfo read(final String location) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https locations use the overload that takes request headers, here
            // none; anything else is taken as a path.
            if (location.startsWith("http://") || location.startsWith("https://"))
                retriever.setDataSource(location, new HashMap<String, String>());
            else
                retriever.setDataSource(location);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A track with only some tags gets "" for the rest. One with none gives null, so a
            // caller can tell the two apart.
            if ((artist == null) && (album == null) && (year == null))
                return null;
            return new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(year));
        } finally {
            try {
                // In newer SDKs release is declared to throw IOException, hence the catch.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to release.
            }
        }
    }

    /**
     * Reads the tags off the main thread; then, on the main thread, the callback gets them, or
     * onFailure runs when they can't be read.
     */
    static void read(final String location, final TrackInfoCallback callback, final Runnable onFailure) {
        new AsyncTask<Void, Void, TrackInfo>() {
            // This is set on the worker thread and read in onPostExecute; AsyncTask makes the
            // write visible there.
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(final Void... params) {
                try {
                    // Only a RuntimeException counts as failure. A null result means no tags and
                    // still reaches the callback.
                    return read(location);
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final TrackInfo info) {
                // callback gets null when the track holds no tags; only a read failure runs
                // onFailure.
                if (failed)
                    onFailure.run();
                else
                    callback.onTrackInfo(info);
            }
        }.execute();
    }
}
