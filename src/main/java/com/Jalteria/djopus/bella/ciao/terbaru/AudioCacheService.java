/*
 * Keeps an in-memory AudioCacheMap of per-URI audio entries for one named cache file, runs
 * downloads, saves and loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services with intents, and learns their outcome through local broadcasts
 * caught by four inner receivers. Callers reach it through AudioCacheApi methods on the bound
 * service or through action intents to onStartCommand. Every map change and reply is rebroadcast
 * locally to the app. Shared state ties the flow together: requestDownload adds to
 * pendingDownloads and raises activeDownloads, each final reply lowers it, and at zero the dirty
 * map is saved and the foreground notification dropped. onCreate must run first, because every
 * broadcast helper uses the LocalBroadcastManager it sets up.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service keeps a global cache of song info (download information, etc.)
 * in AudioCacheMap class and downloads songs in the background while
 * displaying a progress notification.
 *
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Registry of maps by cache file name, shared by every instance and created lazily in
     * registerCache. It is the hand-off point between this service and loads or saves, as
     * setCurrentFile and the loader receiver read loaded maps back from it with getCache.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache filters empty
     * names and turns a null map into a removal.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps;

    /**
     * Number of queued downloads still holding the foreground notification; each
     * startForegroundNotification call adds one, each handled final reply from the downloader or
     * updater subtracts one, and it is clamped at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates rewrite the same notification rather than
     * creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the current map belongs to; it stays empty until the first
     * switchCache and travels with every download so replies can be matched to it.
     */
    private String currentFileName = "";
    /**
     * Set in onCreate; every broadcast helper and receiver registration depends on it.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * lastSavedTime is when the save that the saver last confirmed was started. lastChangeTime is
     * when the cache last changed. The cache is dirty while the change time is newer, so changes
     * made while a save is in flight are saved again.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    /**
     * Time the in-flight save was started, copied into lastSavedTime only when that save's SAVED
     * reply arrives. Example: a change at 100, a save started at 200, another change at 250; after
     * SAVED, lastSavedTime is 200, which is below 250, so the map stays dirty.
     */
    private long savingStartTime;
    /**
     * Name of the file being saved, or empty when no save is in flight; startSaver refuses a
     * second save of the same name and each saver reply clears it.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded, or empty; startLoader refuses to start the same load twice,
     * and only loader replies for this name are acted on.
     */
    private String loadingFileName;
    /**
     * A load to start once the current save ends; each saver reply starts it when non-empty, and
     * startLoader clears it when it is the one being started.
     */
    private String pendingLoadFileName = "";

    /**
     * URIs with a download in flight. It is null rather than empty once the last URI is removed,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional outside listener that receives each state change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private AudioCacheApi.CacheListener listener;

    /**
     * Receives file deletion results from the map and turns each into a DELETED broadcast on
     * success or an ERROR broadcast carrying a localized message on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener(){
        @Override
        public final void onFileDeleted(final String uri, final String path, final boolean deleted) {
            if (deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map present from construction; onCreate keeps it unless it is null or the shared EMPTY map,
     * and then attaches cacheListener.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);

    /**
     * Attached to every map this service adopts. Each state change marks the cache dirty by moving
     * lastChangeTime past lastSavedTime, which is what saveIfChanged later tests.
     */
    private AudioCacheApi.CacheListener cacheListener = new AudioCacheApi.CacheListener() {
        @Override
        public final void onStateChanged(final String uri, final CacheItem.CacheState state) {
            // Stamped before broadcasting, so a listener that triggers a save sees the cache as
            // changed.
            lastChangeTime = System.currentTimeMillis();
            {
                final Intent intent = new Intent();
                intent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.STATUS", state.name());
                intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILE", uri);
                localBroadcastManager.sendBroadcast(intent);
            }
            if (listener != null)
                listener.onStateChanged(uri, state);
        }
    };

    /**
     * Capacity given to every map created here: 1024.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The count is raised before startForeground, and each call must be matched by exactly one
     * handled reply in a receiver, or the notification is never removed.
     */
    private void startForegroundNotification(Notification notification)
    {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored. A null map unregisters the name, and a non-null map
     * replaces any map already under it.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (audioCacheMaps == null)
            audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (audioCacheMaps != null)
        {
            if (cache != null)
                audioCacheMaps.put(filename, cache);
            else
                audioCacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, when nothing was ever registered, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCache(final String filename) {
        if ((filename != null) && (filename.length() > 0))
        {
            if (audioCacheMaps != null)
               return audioCacheMaps.get(filename);
        }
        return null;
    }

    // If a file is not in cache, store the file name in
    // shared preferences to avoid reloading it repeatedly.
    private static void markNotFound(Context context, String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;

        // The key is "notfound_" plus the file name, the same key loadAndMerge reads to skip the
        // file; apply writes in the background without blocking.
        final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, so the map can be found by
     * name. A request for the file already being saved is dropped, as is a null map or empty name.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0) || (cache == null) || (filename.equals(savingFileName)))
            return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME", filename);
        savingFileName = filename;
        // Recorded before the saver starts, so any change stamped after this moment stays newer
        // than lastSavedTime and is saved again.
        savingStartTime = System.currentTimeMillis();
        // ContextCompat.startForegroundService uses startForegroundService on Android O and later
        // and plain startService before that.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If a map for this file is already registered, it is adopted and the listeners are
     * reattached. With doMerge, the current map's entries are merged into it first. If none is
     * registered, an empty map, or with doMerge the current one, becomes current at once, and the
     * loader fills it later through the LOADED broadcast.
     */
    private void setCurrentFile(final String filename, final boolean doMerge) {
        final AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache != null) {
            // A map registered by a load or a merge may carry other listeners or none; these lines
            // point it back at this service so deletions and state changes reach the broadcasts
            // here.
            loadedCache.mapListener = mapListener;
            loadedCache.cacheListener = cacheListener;
            // Merging is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if (doMerge && (cache != null) && (loadedCache != cache))
                loadedCache.merge(cache);
            cache = loadedCache;
        } else {
            if (!doMerge || (cache == null))
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
            cache.cacheListener = cacheListener;
            registerCache(filename, cache);
            // startLoader returns early if this name is already loading, so repeated switches to a
            // file that is still loading do not stack loads.
            startLoader(filename);
        }
        currentFileName = filename;
    }

    private void saveIfChanged() {
        // Does nothing when the map is clean; startSaver also ignores an empty currentFileName, as
        // before the first switchCache.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // A strict comparison: equal stamps count as saved. Example: changed at 300 and saved from
        // a start at 300 gives false; changed at 301 gives true.
        return lastChangeTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Posts on the "audio_cache" channel that onCreate creates on Android O and later; ongoing
        // and alert-once keep it quiet while progress updates rewrite it.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns the part after the last slash, or after the last backslash only when there is no
     * slash. Example: "/music/a/song.mp3" gives "song.mp3", "C:\\x\\b.mp3" gives "b.mp3",
     * "song.mp3" is returned whole, a trailing slash gives "", and null gives "".
     */
    static String getFileNameFromPath(String path) {
        String result = path;
        if (path == null) {
            result = "";
        } else {
            int pos = path.lastIndexOf('/');
            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }
            if (pos >= 0) {
                result = path.substring(pos + 1);
            }
        }

        return result;
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName when a
     * SAVE_CACHE intent names another file.
     */
    private void saveFile(final String filename) {
        startSaver(filename, cache);
    }

    private void addPendingDownload(String fromUri) {
        // The set is created on first use and reset to null by the receivers once it empties;
        // adding a URI that is already present changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final void startLoader(final String filename) {
        // A request for the file already loading is dropped; the outcome arrives later at
        // AudioCacheLoaderReceiver through LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
        if ((filename == null) || (filename.length() <= 0) || (filename.equals(loadingFileName)))
            return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        // A deferred load that is being started now no longer needs to run after the next save.
        if (filename.equals(pendingLoadFileName))
            pendingLoadFileName = "";
    }

    
    /**
     * These setters forward to the current map and do nothing when there is none, as after
     * onDestroy has cleared it.
     */
    public final void setItemSize(final String uri, final int size) {
        if (cache != null)
            cache.setSize(uri, size);
    }

    public final void setItemSizeAndState(final String uri, final int size, final CacheItem.CacheState state) {
        if (cache != null)
            cache.setSizeAndState(uri, size, state);
    }

    public final void setItemState(final String uri, final CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(uri, state);
    }

    /**
     * Used both for downloads finished for the current file and for those confirmed later by
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    
    /**
     * Sets or clears the entry's downloaded flag in the current map.
     */
    public final void setItemFlag(final String uri, final boolean flag) {
        if (cache != null)
            cache.setDownloaded(uri, flag);
    }

    public final boolean requestDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A URI that is already pending reports success at once, without a second download or a
        // second foreground count.
        if (isPending(fromUri))
            return true;

        // Fails without side effects when there is no map or no URI.
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;

        // Unless overwrite is set, an entry whose file still exists is marked READY and announced
        // as ALREADY_IN_CACHE. An entry whose file has vanished falls through and is downloaded
        // again.
        if (!overwrite && cache.isCached(fromUri)) {
            final String toPath = cache.getFilePath(fromUri);
            final File file = new File(toPath);
            if (file.exists()) {
                cache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Offline requests fail before the foreground count or any state is touched.
        if (!NetworkChecker.isAvailable())
            return false;

        // The foreground notification is started only for a download that is queued, so each
        // count it adds is released by the downloader's reply.
        final NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder.setContentText("").build();
        startForegroundNotification(notification);

        // The entry is marked QUEUED before the downloader starts, so listeners see the queued
        // state ahead of any DOWNLOADING reply.
        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        File dirPath = new File(cache.getDirectory());
        // The result of mkdirs is not checked; it returns false both when the directory already
        // exists and when it cannot be made.
        dirPath.mkdirs();
        // The generated file name is stored first, so the getFilePath call below returns the path
        // built from it.
        final String fileName = cache.createFileName(fromUri);
        cache.setFileName(fromUri, fileName);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.ACCEPT_HEADER", "audio/*");

        // If autoplay is given, start playback when the download is ready
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUTOPLAY", autoplay);
        // The current cache file name rides along so the reply can be matched; if the cache is
        // switched before the reply, the receiver forwards it to AudioCacheUpdater for the old
        // file.
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.OVERWRITE", false);
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Recorded after the service start; the matching removal happens in whichever receiver
        // gets the final reply for this URI.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR broadcast with an empty FILE extra and no message, for failures that carry no
     * detail.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    
    /**
     * Asks the loader to read another cache file so that AudioCacheLoaderReceiver can merge it
     * with the current map and delete it. Files already marked not found and the current file are
     * skipped. The name must not be null, since length() is called on it directly.
     */
    public final void loadAndMerge(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0)
            {
                final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                    notFound = preferences.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME", filename);
                intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String file, String errorMessage)
    {
        final Intent intent = new Intent();
        intent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    
    /**
     * Switching to the current name does nothing. On the first switch, when no name is set yet,
     * the in-memory map is kept or merged and tied to the new file. Otherwise the current map is
     * saved under its old name and the new file starts from its registered map or an empty one,
     * loaded in the background. The name must not be null.
     */
    public final void switchCache(final String newFilename) {
        if (newFilename.length() > 0)
        {
            if (cache != null) {
                if (newFilename.equals(currentFileName))
                    return;

                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentFile(newFilename, true);
                    return;
                }
                // Registering here keeps the registry pointing at the live map even when
                // startSaver returns early because a save of this name is already in flight.
                registerCache(currentFileName, cache);
                saveFile(currentFileName);
            }

            // Without a current map, the new file gets a fresh map and a load.
            setCurrentFile(newFilename, false);
        }
    }

    final boolean isPending(String fromUri) {
        // False for a null URI or when nothing is pending.
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    public final boolean download(final String fromUri) {
        // Plain download: no overwrite, no autoplay.
        return requestDownload(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        // Only a QUEUED or DOWNLOADING entry is cancelled; the state becomes CANCELLED later, when
        // the downloader's CANCELLED reply arrives.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            final CacheItem.CacheState state = cache.getState(fromUri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                final Context context = getApplicationContext();
                final Intent intent = new Intent("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI", fromUri);
                intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteItem(final String uri) {
        // Returns false, changing nothing, when there is no map, no URI, or no network.
        if ((cache == null) || (uri == null) || (uri.length() <= 0) || !NetworkChecker.isAvailable())
            return false;

        // Returns true for any cached entry, even one with an empty path that is left untouched.
        // The file is deleted in the background by FileDeleter; only on success is the entry reset
        // to not-downloaded and READY and a DELETED broadcast sent.
        if (cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if ((path != null) && (path.length() > 0)) {
                final File file = new File(path);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                                       @Override
                                                       public final void onDeleted(boolean result) {
                                                           if (result) {
                                                               cache.setDownloaded(uri, false);
                                                               cache.setState(uri, CacheItem.CacheState.READY);
                                                               broadcastDeleted(uri, path);
                                                           } else
                                                               broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                                       }
                                                   }
                    ).execute(path);
                } else {
                    // A file that is already missing is treated as deleted at once, without a
                    // DELETED broadcast.
                    cache.setDownloaded(uri, false);
                    cache.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    public final CacheItem getItem(final String uri) {
        // Returns CacheItem.empty() when there is no map, rather than null.
        if (cache != null)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        if (cache != null)
            return cache.hasItem(key);
        return false;
    }

    
    public final boolean isFileCached(final String uri) {
        if (cache != null)
            return cache.isCached(uri);
        return false;
    }

    public final String getFilePath(final String key) {
        if (cache != null)
            return cache.getFilePath(key);
        return "";
    }

    public final String getTempPath(final String key) {
        if (cache != null)
            return cache.getTempPath(key);
        return "";
    }

    final void broadcastLoaded(final String filename) {
        // Sent after a normal load is adopted and after a merge-and-delete load has been merged.
        final Intent intent = new Intent();
        intent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        // Shared by saver and loader cancellations; the FILENAME extra says which file.
        final Intent intent = new Intent();
        intent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders get a ServiceBinder wrapping this instance, through which they call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the receiver registrations below and every broadcast helper use it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Initialised before any requestDownload or deleteItem can ask NetworkChecker whether a
        // network is available.
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward; earlier versions post without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);

        cache.cacheListener = cacheListener;

        // Each receiver is registered only if not already present. Registration resets
        // savingFileName and loadingFileName, so a stale name cannot block startSaver or
        // startLoader.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no reply lands on a service being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged keeps startSaver's same-name check from
            // blocking this last save.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the dirty map in the static registry, so it stays reachable by name
        // after the field below is cleared.
        saveIfChanged();
        if (cache != null)
        {
            // Detaching the listeners stops a map kept in the registry from calling back into this
            // destroyed service.
            cache.cacheListener = null;
            cache.mapListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default handling; the cache is not trimmed here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle commands here
        final String action = intent.getAction();
        // Dispatches on the action and expects an intent with an action; START and SET_ITEM do
        // nothing.
        if (action.equals("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.action.START")) {
            // Ignored for now...
        } else if (action.equals("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
            // An empty FILENAME falls back to the current file; with ONLY_IF_CHANGED set, the save
            // runs only while the map is dirty.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                filename = currentFileName;
            if (!intent.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveFile(filename);
        } else if (action.equals("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                filename = currentFileName;
            // The loaded map becomes current only if its name equals currentFileName when LOADED
            // arrives; other loads are ignored by the loader receiver.
            startLoader(filename);
        } else if (action.equals("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.action.SET_ITEM")) {
            // Ignored
        } else if (action.equals("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUTOPLAY_INTENT");
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // With START_NOT_STICKY the system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the five downloader replies. A reply for another cache file still updates the
     * current map when that map holds the URI, and isCurrent tells whether the reply belongs to
     * the current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handled = false;
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = ((filename != null) && (filename.equals(currentFileName)));
            if ("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The URI is added to pending even when the download was not started by
                    // requestDownload, so its final reply counts as handled. The clamp at zero
                    // keeps activeDownloads from going below zero in that case.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        // Rebroadcast notification to application
                        final Intent myIntent = new Intent();
                        myIntent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.DOWNLOADING");
                        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        myIntent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI", fromUri);
                        myIntent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(myIntent);
                    }
                }
            }
            if ("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // A download that AudioCacheUpdater records for another cache file below is
                        // autoplayed and announced once, on the updater's SAVED reply.
                        final boolean announce = isCurrent || (filename == null) || filename.isEmpty() || (toPath == null) || toPath.isEmpty();
                        final boolean autoplay = intent.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUTOPLAY", false);
                        if (autoplay && announce) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // just means we weren't able to run their intent.
                                }
                            }
                        };

                        // Computed before the URI leaves pendingDownloads, since removing it first
                        // would make isPending false.
                        handled = (isCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Rebroadcast notification to application
                        if (announce)
                            broadcastDownloaded(fromUri, toPath);
                        if (handled) {
                            activeDownloads--;
                            // stopForeground(true) also removes the notification; the map is saved
                            // first so the finished download states are written.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply for another cache file is passed to AudioCacheUpdater with all
                    // original extras, autoplay included, plus KEY and PATH, so that file's stored
                    // record is marked downloaded. The URI was removed from pending above, so the
                    // updater's reply releases no second count; if the current map lacked the URI,
                    // the count is released by that reply instead.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH");
                        if ((filename != null) && (!filename.isEmpty()) &&
                                (fromUri != null) && (!fromUri.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty()))
                        {
                            final Intent updateIntent = new Intent("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.KEY", fromUri);
                            updateIntent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // Missing extras read as 0; the notification is posted under the
                        // foreground notification's id, so it replaces that notification rather
                        // than adding one.
                        final long progress = intent.getLongExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.TO_PATH");
                        // Shows only the name of the file being written, not the full path.
                        final String fileName = (toPath != null) ? AudioCacheService.getFileNameFromPath(toPath) : "";
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // The state is only set where the URI is known to the current map or the
                        // reply is for the current file.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // Cancelling ends a tracked download just as success does, so it releases
                    // a foreground count, also for a cache file that is no longer current.
                    handled = (isCurrent || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.Jalteria.djopus.bella.ciao.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A non-empty downloader message is forwarded in the FILE extra of an ERROR
                    // broadcast; otherwise a bare ERROR is sent.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                    }
                    // An error ends a tracked download, so it releases a foreground count the same
                    // way success and cancellation do.
                    handled = (isCurrent || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for the file named in savingFileName; others are stale and ignored.
     * Each accepted outcome clears savingFileName and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // Only SAVED moves lastSavedTime; after CANCELLED or ERROR the map stays
                    // dirty, so the next saveIfChanged retries.
                    lastSavedTime = savingStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Jalteria.djopus.bella.ciao.terbaru.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in a cache file other than the
     * current one; the URI arrives in KEY and the path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handled = false;
            final String action = intent.getAction();

            if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    {
                        final String toPath = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.PATH");
                        // SAVED carries the downloader's original extras, so this is where
                        // autoplay runs for a download finished after the cache was switched; it
                        // and the DOWNLOADED broadcast run whether or not the URI is still
                        // pending.
                        final boolean autoplay = intent.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // just means we weren't able to run their intent.
                                }
                            }
                        }

                        // Only a URI still pending releases a count, so a download already
                        // released by FileDownloaderReceiver is not counted twice.
                        handled = isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Rebroadcast notification to application
                        broadcastDownloaded(fromUri, toPath);
                        if (handled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    {
                        // Cancellation and error only release the pending entry and its foreground
                        // count; nothing is broadcast.
                        handled = isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (handled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    {
                        handled = isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (handled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Plain loads are adopted only when their name is still current;
     * MERGE_AND_DELETE loads, from loadAndMerge, are folded into the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if ((filename.length() > 0) && (!filename.equals(currentFileName))) {
                            // Merge the loaded cache into the current one, then delete its file
                            final AudioCacheMap mergedCache = getCache(filename);
                            if (mergedCache != null) {
                                if (mergedCache != null) {
                                    mergedCache.mapListener = mapListener;
                                    mergedCache.cacheListener = cacheListener;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current and is registered under
                                    // currentFileName, so the merged result is saved under the
                                    // current file.
                                    if ((mergedCache != cache) && (cache != null))
                                        mergedCache.merge(cache);
                                    cache = mergedCache;
                                    registerCache(currentFileName, cache);
                                }

                                // The loaded file lives in the app's private files directory; it
                                // is deleted in the background and the result is ignored.
                                File mergedFile = getFileStreamPath(filename);
                                final String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                                                       @Override
                                                                       public final void onDeleted(boolean result) {
                                                                       }
                                                                   }
                                    ).execute(path);
                                }
                                // Marked not found whether or not the delete succeeds, so
                                // loadAndMerge never merges this file again.
                                markNotFound(AudioCacheService.this, filename);
                                // The old name is dropped from the registry now that its entries
                                // live in the current map.
                                if ((filename.length() > 0) && (audioCacheMaps != null))
                                    audioCacheMaps.remove(filename);

                                // Marks the map dirty so the merge is written by the next
                                // saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Adopts the loaded map and merges in entries added while the load ran.
                        // loadingFileName is cleared only afterwards, so if no map is registered
                        // under the name, setCurrentFile's startLoader call sees the same name and
                        // returns instead of starting another load.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        // A fresh load counts as a change, so the adopted map with its merged
                        // entries is saved later.
                        lastChangeTime = System.currentTimeMillis();
                        // Rebroadcast notification to application
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
                // Only a cancellation of the load in flight is rebroadcast.
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    // Rebroadcast notification to application
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) || "com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.FILENAME");
                // For merge loads, a missing file is recorded so it is never tried again; an error
                // is not, so a later loadAndMerge retries it. A normal load's failure is reported
                // and frees loadingFileName.
                if (intent.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.extra.MERGE_AND_DELETE", false)) {
                    if ("com.Jalteria.djopus.bella.ciao.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        // If a file is not in cache, store the file name in
                        // shared preferences to avoid reloading it again.
                        markNotFound(AudioCacheService.this, filename);
                    }
                } else if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
