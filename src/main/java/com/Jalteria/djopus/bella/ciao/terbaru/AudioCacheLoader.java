/*
 * Loads a saved audio cache off the main thread: the request names an app-private file, readFile
 * turns it into a fresh map sized by AudioCacheService's default, and only a fully read map is
 * handed to AudioCacheService before a local broadcast reports the outcome.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with AudioCacheService
 * under that name and reports LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE given back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readFile(final Context context, final String filename) throws IOException {
        final InputStream in = context.openFileInput(filename);
        try {
            // No map listener is given, so entries that the size limit pushes out while the file
            // is read are not reported to anyone.
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.read(in);
            return cache;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registration happens only after readFile returns; if any exception is thrown,
            // nothing is registered under the name.
            AudioCacheService.registerCache(filename, readFile(this, filename));
        } catch (FileNotFoundException e) {
            // A missing file is reported as its own outcome rather than an error. It must be
            // caught before IOException, of which it is a subclass.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome becomes the action's last segment, for example the action ending in
        // broadcast.FILE_NOT_FOUND.
        final Intent broadcast = new Intent("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, or as false when the request had none, for
        // the receiver to act on.
        broadcast.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
