package com.Jalteria.djopus.bella.ciao.terbaru;

/**
 * What TrackTask found to play: a file path or a URL.
 */
public class TrackResult {
    /**
     * In TrackTask a failed lookup gives no TrackResult rather than one with a null path.
     */
    public final String path;

    public TrackResult(final String path) {
        this.path = path;
    }
}
