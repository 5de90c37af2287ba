package com.Jalteria.djopus.bella.ciao.terbaru;

/**
 * Takes the tags read from a track: null when the file holds none.
 */
public interface TrackInfoCallback {
    /**
     * When passed to TrackInfo.read, it runs on the main thread.
     */
    void onTrackInfo(TrackInfo info);
}
