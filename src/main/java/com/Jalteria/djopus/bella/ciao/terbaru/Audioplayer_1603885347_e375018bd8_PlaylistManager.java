/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static helpers can read the last status without a
 * service instance. A successful load or expand stores the result in the static currentPlaylist,
 * and a SAVE request writes that playlist out. A CANCEL request takes effect in onStartCommand on
 * the main thread: it raises the cancelled flag and marks the running store or expander cancelled,
 * and the checks in onHandleIntent then report CANCELLED_LOADING or CANCELLED_EXPANDING.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603885347_e375018bd8_PlaylistManager extends IntentService {
    /**
     * Request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted
     * on in onStartCommand.
     */
    private static final String ACTION_EXPAND = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.action.SAVE";
    /**
     * Local broadcast actions sent back to listeners; every broadcast built below also carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Private preferences file holding the persisted status under the PREFS_STATUS key.
     */
    private static final String PREFS_NAME = "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager";
    /**
     * Extra keys; unlike the constants above, they have no Audioplayer_1603885347_e375018bd8
     * segment, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.STATUS";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives this service instance; set after each successful load or expand and
     * read by SAVE, so a save before either of those ends in ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel work that the
     * worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Last status set; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status;

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public Audioplayer_1603885347_e375018bd8_PlaylistManager() {
        super("Audioplayer_1603885347_e375018bd8_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, whereas a LOAD intent without this
     * extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603885347_e375018bd8_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the store is cancelled or failed, the saved copy is too old, or reading
     * throws; every path except cancellation inside open records a status first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore == null) {
            return null;
        }
        PlaylistStatus newStatus;
        try {
            // The clock is read before opening, so the age is measured from the moment loading
            // began.
            long nowMilliSecs = System.currentTimeMillis();
            this.playlistStore.open(this, filename);
            if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                if (this.playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // For example, with a max age of one day (86 400 000 ms), a copy saved 90 000 000 ms
            // ago is STALE; a saved time in the future gives a negative age and is also rejected.
            long ageMilliSecs = nowMilliSecs - this.playlistStore.savedAtMillis;
            // A non-positive maximum age accepts any stored playlist
            if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.playlistStore.readPlaylist(this);
            // FRESH is recorded and AudioService is told before onHandleIntent sends the loaded
            // broadcast.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only from a catch, so playlist is still null here.
        setStatus(newStatus);
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; PlaylistStatus.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (preferences == null || !preferences.contains(PREFS_STATUS)) ? status : PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The prefix shared by every ACTION_ and BROADCAST_ constant above.
     */
    public static String getActionPrefix() {
        return "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885347_e375018bd8.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; otherwise the
     * outcome is SAVED plus a saved broadcast, or ERROR_SAVING plus an error broadcast if the
     * write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistStore(playlist);
        if (this.playlistStore != null) {
            try {
                this.playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this sees the new value;
     * each status change therefore costs a disk write on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatusToPrefs(String statusType, PlaylistStatus statusCode) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(statusType, statusCode.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which failure happened; filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they reflect the last
     * status written even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast needs it, and onCreate runs before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store still reading or writing is marked cancelled, except while the status is SAVING,
        // so a save in progress is not cancelled here.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStore == null || (!this.playlistStore.isReading() && !this.playlistStore.isWriting()))) {
            this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        // The expander is cancelled only while it is running or pending.
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel takes precedence over the result: even a playlist that loaded is
                // discarded, and the FRESH status is replaced by CANCELLED_LOADING.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
                    // receivers why nothing was loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The expanded playlist is built from the current playlist's metadata plus four
                // string-array resources named in the intent; with no current playlist, the
                // request fails straight away with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String playlistId = existingPlaylist.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // This requires both the flag and a filename that is not empty; a null
                    // filename still passes this check and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the id and title; description, category, author
                            // and cover image are copied onto it before expand so the built
                            // playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (this.expander != null) {
                                String[] trackArray = resources.getStringArray(filesRes);
                                String[] titleArray = resources.getStringArray(titlesRes);
                                String[] descriptionArray = resources.getStringArray(descriptionsRes);
                                String[] trackTypeArray = resources.getStringArray(trackTypesRes);
                                this.expander.description = existingPlaylist.description;
                                this.expander.category = existingPlaylist.category;
                                this.expander.author = existingPlaylist.author;
                                this.expander.coverImage = existingPlaylist.coverImage;
                                newPlaylist = this.expander.expand(trackArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // Cancellation is checked after expansion, so a playlist built while a cancel
                    // arrived is discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(existingPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, moving the status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself once its input checks pass, or
                // ERROR_SAVING if they fail.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each request arrives, before queued intents reach
        // onHandleIntent, which is how a CANCEL can interrupt the work already running on the
        // worker thread.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
