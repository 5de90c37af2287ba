/*
 * Runs download requests one after another on the service's worker thread and reports each stage
 * as a local broadcast. A cancel intent is caught in onStartCommand and recorded in the static map
 * of cancel times. onHandleIntent checks that map before a download starts and again before each
 * buffer is written, so a running download stops at its next chunk. A cancel matches a request
 * through the request's FROM_URI and TIMESTAMP extras. Each reply copies every extra of its
 * request, so a receiver can tell which request it belongs to.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time on the IntentService worker thread: FROM_URI goes into a temporary
 * file beside TO_PATH, which is renamed to TO_PATH when complete. It reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR through local broadcasts that carry the request's extras back.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.Jalteria.djopus.bella.ciao.terbaru.extra.TIMESTAMP";
    /**
     * The latest cancel time of each URI. A request of that URI made no later is dropped, whether it
     * is still queued or already running.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, which the system runs before any intent is handled, so every reply sent
     * from onHandleIntent has a manager to go through.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // IntentService names its worker thread with this string.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is taken here on the main thread, as onHandleIntent would see it only after the
     * running download.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel with no TIMESTAMP takes the time it arrives, so it drops every request of
            // that URI stamped up to that moment.
            final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (fromUri != null) {
                final Long previous = cancelTimes.get(fromUri);
                // Keeps the later of two cancels: a cancel stamped 100 that arrives after one
                // stamped 500 leaves 500, so requests stamped up to 500 stay dropped.
                cancelTimes.put(fromUri, (previous != null) ? Math.max(previous, timestamp) : timestamp);
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent returns at once
        // when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String fromUri, final long timestamp) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel at 500 drops a request stamped 400 or 500, but not one stamped 600,
        // which was made after the cancel.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private Intent reply(final Intent request, final String name) {
        final Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras lets a receiver read FROM_URI, TO_PATH and any extras
        // of its own back from the reply.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcastError(final Intent request, final String message) {
        final Intent broadcast = reply(request, "ERROR");
        broadcast.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        if ((request == null) || ACTION_CANCEL.equals(request.getAction()))
            return;
        final String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        // A request with no TIMESTAMP counts as made at 0, so any recorded cancel of its URI drops
        // it.
        final long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        final File target = new File(request.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH"));
        // Without OVERWRITE a file already at the target is kept, and counts as downloaded.
        if (!request.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.OVERWRITE", false) && target.exists()) {
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
            return;
        }
        // The existing-file check comes first, so a kept file is reported DOWNLOADED even for a
        // cancelled request.
        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
            return;
        }
        broadcastManager.sendBroadcast(reply(request, "DOWNLOADING"));
        // Bytes go into the temp path that AudioCacheMap derives from the target, and the target
        // path only gets the file once the whole body has been read and renamed.
        final File temp = new File(AudioCacheMap.toTempPath(target.getPath()));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Any status from 400 up ends the request; a 404, for example, gives HTTP 404 followed
            // by the server's reason phrase.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the lookup, so the list has to hold lowercase types without parameters.
            if ((contentType != null) && (unacceptable != null) && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(request, "Unacceptable content type " + contentType);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(temp);
            try {
                final byte[] buffer = new byte[8192];
                long progress = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The check runs before each chunk is written, so a cancel takes effect within
                    // one read of up to 8192 bytes. The temp file is closed, deleted and never
                    // renamed.
                    if (isCancelled(fromUri, timestamp)) {
                        out.close();
                        temp.delete();
                        broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // Progress is reported at most five times a second, so the notification keeps up.
                    final long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk is always reported.
                    if (now - lastProgressTime >= 200) {
                        lastProgressTime = now;
                        final Intent broadcast = reply(request, "PROGRESS");
                        broadcast.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.PROGRESS_BYTES", progress);
                        broadcast.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo returns false rather than throwing. Turning that into an IOException sends
            // it through the same temp cleanup and ERROR reply.
            if (!temp.renameTo(target))
                throw new IOException("Unable to rename " + temp + " to " + target);
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            // This removes whatever part of the temp file was written. An IOException from opening
            // the connection or reading the response also lands here, before the temp file exists.
            temp.delete();
            broadcastError(request, e.toString());
        } finally {
            // The connection is released on every path, including the early returns for an error
            // status, an unacceptable type or a cancel.
            if (connection != null)
                connection.disconnect();
        }
    }
}
