package com.Jalteria.djopus.bella.ciao.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Songs downloaded, cancelled and deleted through AudioCacheService, against a server on
 * 127.0.0.1, with FileDownloader run as Android runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Package prefix of every action, extra and broadcast name used in these tests.
     */
    private static final String P = "com.Jalteria.djopus.bella.ciao.terbaru.";
    /**
     * The 20-byte body served as the song; the tests only compare it byte for byte with the stored
     * file.
     */
    private static final byte[] SONG = "ID3 the song's bytes".getBytes();
    /**
     * Field initializers run in declaration order, so the Host clears the app's statics before the
     * service is created and before the receivers below are registered.
     */
    private final Host host = new Host();
    private final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * Result broadcasts land here in arrival order for the whole test; Host.actions cuts each
     * action down to its last dotted segment, e.g. DOWNLOADED.
     */
    private final List<Intent> broadcasts = host.record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
    /**
     * Status changes are kept apart so that statuses() can read the STATUS extra of each one in
     * order.
     */
    private final List<Intent> states = host.record(P + "AudioCache.broadcast.STATUS_CHANGE");

    /**
     * Builds an explicit intent to AudioCacheService with the given action suffix and the URI in
     * the FROM_URI extra.
     */
    private Intent command(final String action, final String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * The download notification as the shadow manager holds it; null when none is posted or once
     * it has been cancelled.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    /**
     * Runs a DOWNLOAD to completion, then returns the path where the cache keeps that URI.
     */
    private String download(final String uri) {
        host.start(command("DOWNLOAD", uri));
        return service.getFilePath(uri);
    }

    @Test
    public void downloadShowsProgressThenStoresTheSongAndAutoplays() throws Exception {
        final String uri = Host.serve("/bella_ciao.mp3", 200, "audio/mpeg", SONG);
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<String> shown = new ArrayList<String>();
        // The receiver samples the notification at each PROGRESS broadcast, so it records what was
        // shown at that moment, not the final state.
        final IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // A filter matches an intent only if it lists every category the intent carries, so the
        // default category is listed here as in Host.record.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // Each entry is the notification text followed by progress/max, e.g. the file name
                // then 20/20 for the 20-byte body.
                shown.add(notification.extras.getString(Notification.EXTRA_TEXT) + " " + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progress);
        final Intent request = command("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true);
        // After the download this PendingIntent is sent, so its play broadcast shows up below as
        // the first broadcast sent through the application.
        request.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        host.start(request);

        final String path = service.getFilePath(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // Once the song is stored, no file may remain at the temporary path.
        assertFalse(new File(service.getTempPath(uri)).exists());
        // The single entry shows that the whole body was reported in one progress step, with the
        // file name taken from the stored path.
        assertEquals(Arrays.asList(AudioCacheService.getFileNameFromPath(path) + " " + SONG.length + "/" + SONG.length), shown);
        // The notification is removed when the download finishes.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(Arrays.asList("DOWNLOADED"), Host.actions(broadcasts));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    /**
     * Reduces the recorded STATUS_CHANGE intents to their STATUS extras, in arrival order.
     */
    private List<String> statuses() {
        final List<String> names = new ArrayList<String>();
        for (final Intent intent : states)
            names.add(intent.getStringExtra(P + "extra.STATUS"));
        return names;
    }

    @Test
    public void songAlreadyDownloadedIsNotFetchedAgainUnlessOverwritten() throws Exception {
        final String uri = Host.serve("/song.mp3", 200, "audio/mpeg", SONG);
        final String first = download(uri);
        // With the song already cached and the second argument false, the request returns true but
        // starts no service; the ALREADY_IN_CACHE broadcast records why.
        assertTrue(service.requestDownload(uri, false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
        // With the second argument true, the song is fetched again, and drain runs the
        // FileDownloader this starts.
        assertTrue(service.requestDownload(uri, true, false, null));
        host.drain();
        // The refetched song is stored at a path different from the first one, and that file
        // exists.
        assertNotEquals(first, service.getFilePath(uri));
        assertTrue(new File(service.getFilePath(uri)).exists());
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADED"), Host.actions(broadcasts));
        assertNull(downloadNotification());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        final String uri = Host.serve("/song.mp3", 200, "audio/mpeg", SONG);
        // download only queues the FileDownloader intent; taking it here keeps it from running
        // until after the cancel.
        service.download(uri);
        final Intent queued = shadowOf(host.app).getNextStartedService();
        service.cancelDownload(uri);
        host.drain();
        // The queued intent is delivered late, as if the downloader reached it only after the
        // cancel.
        host.start(queued);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void httpErrorsUnacceptableTypesAndNoNetworkFail() throws Exception {
        final String missing = Host.serve("/missing.mp3", 404, "audio/mpeg", SONG);
        final String page = Host.serve("/page.mp3", 200, "text/html", SONG);
        download(missing);
        download(page);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());
        assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(broadcasts));
        // The FILE extra of each ERROR broadcast carries the reason: the 404 status or the
        // rejected content type.
        assertTrue(broadcasts.get(0).getStringExtra(P + "extra.FILE").contains("404"));
        assertTrue(broadcasts.get(1).getStringExtra(P + "extra.FILE").contains("text/html"));

        // With no active network, requestDownload returns false and posts no notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(Host.serve("/song.mp3", 200, "audio/mpeg", SONG), false, false, null));
        assertNull(downloadNotification());
    }

    @Test
    public void failedAndCancelledDownloadsOfTheCacheFileLeftAreReleased() throws Exception {
        final String missing = Host.serve("/missing.mp3", 404, "audio/mpeg", SONG);
        final String song = Host.serve("/song.mp3", 200, "audio/mpeg", SONG);
        // Both downloads below are queued while left.cache is the cache, and they run only after
        // the switch to taken.cache.
        service.switchCache("left.cache");
        host.drain();
        service.download(missing);
        final Intent failing = shadowOf(host.app).getNextStartedService();
        service.download(song);
        final Intent cancelled = shadowOf(host.app).getNextStartedService();
        service.cancelDownload(song);
        service.switchCache("taken.cache");
        host.drain();
        host.start(failing);
        host.start(cancelled);
        assertNull(downloadNotification());
        // A new request for the URI that failed is accepted and starts FileDownloader again, so
        // neither the failure nor the cancel left it held.
        assertTrue(service.download(missing));
        assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheSongOrReportsWhyNot() throws Exception {
        final String uri = Host.serve("/song.mp3", 200, "audio/mpeg", SONG);
        final String path = download(uri);
        host.start(command("DELETE", uri));
        // Deletion happens off the main thread, so the test polls until the second broadcast
        // (DELETED after DOWNLOADED) arrives.
        Host.await(() -> broadcasts.size() == 2);
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(uri));
        // The item stays known to the cache, back in READY state, after its file is gone.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);

        // A folder that isn't empty, where the song was, can't be deleted.
        final String other = Host.serve("/other.mp3", 200, "audio/mpeg", SONG);
        final File folder = new File(download(other));
        // Swapping the stored file for a folder that holds a file makes deleting that path fail.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "x").createNewFile());
        // deleteItem returns true even though the deletion fails; the failure comes later as an
        // ERROR broadcast.
        assertTrue(service.deleteItem(other));
        Host.await(() -> broadcasts.size() == 4);
        assertEquals(Arrays.asList("DOWNLOADED", "DELETED", "DOWNLOADED", "ERROR"), Host.actions(broadcasts));
        // The error message is the unable_to_delete_file string formatted with the folder's path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()), broadcasts.get(3).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isFileCached(other));
    }
}
