package com.Jalteria.djopus.bella.ciao.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that may not be loaded: marks KEY downloaded at PATH
 * in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its file, else a new
 * one) and writes the file, in the foreground while it works. SAVED or ERROR carries all the
 * request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.showForegroundNotification(this);
        String result = "ERROR";
        // Any other action skips the work and reports ERROR.
        if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.KEY");
            final String path = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.PATH");
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            try {
                // A missing file starts a new map; other read failures end in ERROR with nothing
                // written.
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.readFile(this, filename);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the file name of PATH is kept; the map rebuilds the full path under its own
                // directory.
                cache.setFileName(key, AudioCacheService.getFileNameFromPath(path));
                cache.setDownloaded(key, true);
                // The state is set last, so a listener that hears DOWNLOADED finds the file name
                // and flag already set.
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeFile(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, so a receiver can match the reply to its KEY and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
