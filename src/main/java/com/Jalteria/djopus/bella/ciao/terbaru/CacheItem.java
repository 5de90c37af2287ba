package com.Jalteria.djopus.bella.ciao.terbaru;

/**
 * One song entry of the audio cache: the name of its downloaded file inside the cache directory,
 * its size, its download state and whether its file has been downloaded.
 */
public class CacheItem {
    /**
     * The progress of a download. Whether the file is there is kept apart, in downloaded.
     */
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public int size;
    public CacheState state = CacheState.READY;
    public boolean downloaded;

    /**
     * Stands for a URI the cache does not hold: no file, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
