package com.Jalteria.djopus.bella.ciao.terbaru;

/**
 * What the audio cache offers its clients: they may listen for the state changes of its items.
 */
public interface AudioCacheApi {
    interface CacheListener {
        /**
         * Called from AudioCacheMap.setState while that map's lock is held, whenever an entry is
         * new or its state changes.
         */
        void onStateChanged(String uri, CacheItem.CacheState state);
    }
}
