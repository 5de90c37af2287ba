package com.Jalteria.djopus.bella.ciao.terbaru;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, in the
 * foreground while it works, and reports SAVED, or ERROR when no map is registered under that
 * name or writing fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a helper of the audio cache in the foreground, on the channel AudioCacheService makes.
     */
    static void showForegroundNotification(final Service service) {
        // The channel id "audio_cache" has to be the one AudioCacheService makes; saver and
        // updater use the same notification id.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    static void writeFile(final Context context, final String filename, final AudioCacheMap cache) throws IOException {
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // write() holds the map's lock, so changes to the map wait until it is written.
            cache.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Goes to the foreground before any work, as writing may take time.
        showForegroundNotification(this);
        final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // With no map registered under the name, the file is left alone and ERROR is reported.
        if (cache != null) {
            try {
                writeFile(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
