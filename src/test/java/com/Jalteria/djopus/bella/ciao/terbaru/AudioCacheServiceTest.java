/*
 * Exercises AudioCacheService under Robolectric. The Host test helper supplies the application and
 * the service, starts intents on it and records the broadcasts named below. Each service test
 * first switches to a named cache file. It then checks the service's map, the cache files written
 * to the app's files directory and the sequence of broadcast actions. The last test works on
 * AudioCacheMap directly, checking that it evicts the least recently used entry and how merge
 * settles an entry present in both maps.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache's map and its helper services, run from AudioCacheService's intents and binder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used below.
     */
    private static final String P = "com.Jalteria.djopus.bella.ciao.terbaru.";
    private final Host host = new Host();
    private final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * Only these four AudioCache actions are recorded. The assertions compare the last part of
     * each, for example SAVED for the full SAVED action.
     */
    private final List<Intent> broadcasts = host.record(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DOWNLOADED");

    private Intent command(final String action, final String filename) {
        final Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        if (filename != null)
            intent.putExtra(P + "extra.FILENAME", filename);
        return intent;
    }

    private AudioCacheMap saved(final String filename) throws IOException {
        // Reads a cache file straight from disk, apart from the service's map in memory.
        return AudioCacheLoader.readFile(host.app, filename);
    }

    private void switchTo(final String filename) {
        service.switchCache(filename);
        // Draining after the switch lets the save and load that switchCache starts finish before
        // the test goes on.
        host.drain();
    }

    @Test
    public void saveCacheWritesTheFileWithAndWithoutNameAndOnlyIfChanged() throws Exception {
        switchTo("save.cache");
        service.setItemState("u1", CacheItem.CacheState.DOWNLOADED);
        // Drops the broadcasts from the switch, so only the saves below are counted.
        broadcasts.clear();
        // With no FILENAME, the save goes to the current file, save.cache.
        host.start(command("SAVE_CACHE", null));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved("save.cache").getState("u1"));

        final Intent onlyIfChanged = command("SAVE_CACHE", "other.cache").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        host.start(onlyIfChanged);
        // Nothing changed since the last save, so this ONLY_IF_CHANGED request writes no file.
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        // Lets the clock move on, so the change below is timed later than the last save.
        Thread.sleep(2);
        service.setItemState("u2", CacheItem.CacheState.QUEUED);
        host.start(onlyIfChanged);
        assertTrue(saved("other.cache").hasItem("u2"));
        // Two SAVED, not three: the skipped save broadcasts nothing.
        assertEquals(Arrays.asList("SAVED", "SAVED"), Host.actions(broadcasts));
    }

    @Test
    public void loadCacheReadsTheSavedStatesBackAndAMissingFileIsAnError() throws Exception {
        switchTo("load.cache");
        service.setItemState("u1", CacheItem.CacheState.CANCELLED);
        host.start(command("SAVE_CACHE", null));
        // Changed in memory after the save, so the load below has to put the saved CANCELLED back
        // in place of ERROR.
        service.setItemState("u1", CacheItem.CacheState.ERROR);
        broadcasts.clear();
        host.start(command("LOAD_CACHE", "load.cache"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem("u1").state);
        // A file that was never written gives ERROR, after the LOADED of the first load.
        host.start(command("LOAD_CACHE", "missing.cache"));
        assertEquals(Arrays.asList("LOADED", "ERROR"), Host.actions(broadcasts));
    }

    @Test
    public void switchCacheSavesTheOldFileAndLoadsTheNewOne() throws Exception {
        // What the map held before any file was chosen is kept in the first one.
        service.setItemState("u0", CacheItem.CacheState.READY);
        switchTo("one.cache");
        service.setItemState("u1", CacheItem.CacheState.READY);
        assertTrue(service.hasItem("u0"));
        switchTo("two.cache");
        // u1 belonged to one.cache, so it is gone from the map after the switch.
        assertFalse(service.hasItem("u1"));
        // Switching away saved one.cache first.
        assertTrue(saved("one.cache").hasItem("u1"));
        // Nothing in memory, as after a restart: the file is loaded and adopted.
        AudioCacheService.registerCache("one.cache", null);
        switchTo("one.cache");
        assertTrue(service.hasItem("u1"));
        // Switching away from two.cache wrote it as well.
        assertTrue(host.app.getFileStreamPath("two.cache").exists());
    }

    @Test
    public void loadAndMergeJoinsTheOtherFileThenDeletesItAndAsksNoMore() throws Exception {
        switchTo("merged.cache");
        service.setItemState("u2", CacheItem.CacheState.DOWNLOADED);
        // Switching away stored u2 as DOWNLOADED in merged.cache.
        switchTo("main.cache");
        service.setItemState("u1", CacheItem.CacheState.READY);
        service.loadAndMerge("merged.cache");
        host.drain();
        // The current entry and the merged one are both in the map.
        assertTrue(service.hasItem("u1") && service.hasItem("u2"));
        // The merged file's deletion is awaited rather than asserted at once.
        Host.await(() -> !host.app.getFileStreamPath("merged.cache").exists());
        service.loadAndMerge("merged.cache");
        // A file that isn't there is not asked for again either.
        service.loadAndMerge("missing.cache");
        host.drain();
        service.loadAndMerge("missing.cache");
        // After the drain, asking again for merged.cache and missing.cache leaves no started
        // service behind.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereThenAnnouncedAndAutoplayed() throws Exception {
        switchTo("current.cache");
        // Builds FileDownloader's DOWNLOADED reply by hand. It carries the extras of a request
        // made for a cache file other than the current one.
        final Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "elsewhere.cache");
        downloaded.putExtra(P + "extra.FROM_URI", "http://host/song.mp3");
        downloaded.putExtra(P + "extra.TO_PATH", "/music/1_song.mp3");
        downloaded.putExtra(P + "extra.AUTOPLAY", true);
        downloaded.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloaded);
        host.drain();
        // The entry is written into elsewhere.cache on disk, and its file name comes from the last
        // part of TO_PATH.
        final AudioCacheMap elsewhere = saved("elsewhere.cache");
        assertTrue(elsewhere.isCached("http://host/song.mp3"));
        assertTrue(elsewhere.getFilePath("http://host/song.mp3").endsWith("/1_song.mp3"));
        // The current map is left without the entry.
        assertFalse(service.hasItem("http://host/song.mp3"));
        assertEquals(Arrays.asList("ERROR", "DOWNLOADED"), Host.actions(broadcasts));
        // With AUTOPLAY set, the service sends the PendingIntent, seen here as the broadcast with
        // the action play.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void binderQueriesAndSettersReachTheCurrentMap() {
        // onBind hands back a ServiceBinder whose service is this same instance.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, bound);
        bound.setItemState("u", CacheItem.CacheState.QUEUED);
        bound.setItemSize("u", 42);
        // An entry with a state and a size but no downloaded flag does not count as cached.
        assertFalse(bound.isFileCached("u"));
        bound.setItemFlag("u", true);
        assertTrue(bound.hasItem("u") && bound.isFileCached("u"));
        assertEquals(42, bound.getItem("u").size);
        assertEquals(CacheItem.CacheState.QUEUED, bound.getItem("u").state);
        assertFalse(bound.hasItem("v"));
        // An unknown URI gives empty paths rather than null.
        assertEquals("", bound.getFilePath("v"));
        assertEquals("", bound.getTempPath("v"));
        assertTrue(bound.getCacheDirectory().endsWith("/Music/com.Jalteria.djopus.bella.ciao.terbaru"));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedEntryWithItsFileAndMergeKeepsTheDownloadedEntry() throws Exception {
        final String[] deleted = new String[1];
        // Capacity 2. The listener records which URI was dropped and whether its file was deleted.
        final AudioCacheMap map = new AudioCacheMap(2, (uri, path, status) -> deleted[0] = uri + (status ? " deleted" : " kept"));
        for (final String uri : new String[] {"a", "b"}) {
            map.setFileName(uri, uri + ".mp3");
            map.setDownloaded(uri, true);
        }
        new File(map.getDirectory()).mkdirs();
        final File fileA = new File(map.getFilePath("a"));
        assertTrue(fileA.createNewFile() && new File(map.getFilePath("b")).createNewFile());
        // The temp path is the file name with ~ in front, in the same directory.
        assertTrue(map.getTempPath("a").endsWith("/~a.mp3"));
        map.getItem("b");
        // Touching b and then a leaves b least recently used, so adding c evicts b.
        map.getItem("a");
        map.setState("c", CacheItem.CacheState.READY);
        assertEquals("b deleted", deleted[0]);
        // Adding d then evicts a, which was used before c was added, and a's file is deleted.
        map.setState("d", CacheItem.CacheState.READY);
        assertEquals("a deleted", deleted[0]);
        assertFalse(fileA.exists());

        // No listener here; with three entries under a capacity of 8, these maps evict nothing.
        final AudioCacheMap mine = new AudioCacheMap(8, null);
        final AudioCacheMap other = new AudioCacheMap(8, null);
        mine.setState("c", CacheItem.CacheState.READY);
        mine.setDownloaded("d", true);
        other.setDownloaded("c", true);
        other.setState("d", CacheItem.CacheState.ERROR);
        other.setState("e", CacheItem.CacheState.QUEUED);
        mine.merge(other);
        // Each map's downloaded entry is kept: c takes other's download and d keeps mine's READY
        // state. e, found only in other, is added with its QUEUED state.
        assertTrue(mine.isCached("c") && mine.isCached("d"));
        assertEquals(CacheItem.CacheState.READY, mine.getState("d"));
        assertEquals(CacheItem.CacheState.QUEUED, mine.getState("e"));
    }
}
