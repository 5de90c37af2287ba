/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * chosen by an intent action under one shared prefix. Each job records its progress as a
 * PlaylistStatus in a field and in private SharedPreferences, so the static query helpers can read
 * the last status without a service instance. Results go out as LocalBroadcastManager broadcasts
 * carrying a file name, playlist id or status name. A loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE intents read, so EXPAND needs a prior load or
 * setCurrentPlaylist. CANCEL is handled on the main thread by setting the volatile fields the
 * worker checks.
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

public class Audioplayer_1603885342_381489a3e0_PlaylistManager extends IntentService {
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and cancel this expander
    * while the worker thread is using it.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status;
   /**
    * Static, so it outlives one service instance; LOAD and EXPAND replace it and EXPAND and SAVE
    * read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Replaced by each load and save so that CANCEL and onDestroy can mark whichever store is
    * currently reading or writing.
    */
   private volatile Playlist.PlaylistStore playlistStore;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Set only by a CANCEL intent and never reset here, so every later LOAD or EXPAND on this
    * instance ends as cancelled.
    */
   private volatile boolean cancelled;

   public Audioplayer_1603885342_381489a3e0_PlaylistManager() {
      super("Audioplayer_1603885342_381489a3e0_PlaylistManager");
      // Only the in-memory status starts as UNKNOWN; the stored preference keeps its old value
      // until setStatus runs.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 means loadPlaylist skips the age check, unlike the one-day default used when
    * the extra is missing.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885342_381489a3e0.PlaylistManager.action.LOAD", null, context, Audioplayer_1603885342_381489a3e0_PlaylistManager.class);
      intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns a playlist only when the store opens, is neither cancelled nor failed, and passes the
    * age check; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND. If the store
    * was cancelled the status stays LOADING. Example: with a one-day limit (86,400,000 ms), a file
    * saved 2 hours ago has age 7,200,000 and loads, but one saved 25 hours ago is STALE.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistStore = new Playlist.PlaylistStore();
      if(this.playlistStore != null) {
         try {
            // The time is taken before open, so time spent opening the file does not count toward
            // the age.
            long now = System.currentTimeMillis();
            this.playlistStore.open(this, fileName);
            if(!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
               long age = now - this.playlistStore.savedAtMillis;
               // A positive max age rejects playlists that are older than it or dated in the future
               if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                  playlist = this.playlistStore.readPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the playlist here, before onHandleIntent stores it
                  // in currentPlaylist and broadcasts.
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            } else if(this.playlistStore.isFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the last stored status, or UNKNOWN when none was ever stored; a stored name that
    * matches no constant makes valueOf throw.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885342_381489a3e0.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * The trailing dot lets callers append a suffix, so "broadcast.ERROR" becomes
    * "...PlaylistManager.broadcast.ERROR".
    */
   public static String getActionPrefix() {
      return "com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885342_381489a3e0.PlaylistManager.";
   }

   /**
    * Lets other code supply the playlist that EXPAND and SAVE work on without loading a file.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty name, or a write IOException all end at the ERROR_SAVING
    * tail; success returns early with SAVED and a PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Stored in the field so a CANCEL or onDestroy during the write can reach this store.
         this.playlistStore = new Playlist.PlaylistStore(playlist);
         if(this.playlistStore == null) {
            return;
         }
         try {
            this.playlistStore.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * broadcastError reads the status field, so setStatus must run before it for the broadcast to
    * carry the new status.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously, so the status is on disk before the worker moves on to the next
    * step.
    */
   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885342_381489a3e0.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   /**
    * The status name is always included; file name and playlist id are added only when non-null,
    * so receivers must treat both as optional.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Works from any component because it reads the stored status rather than a running instance.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result = false;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   /**
    * True only for LOADING or EXPANDING; for example SAVING or UNKNOWN gives false.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      boolean result = true;
      PlaylistStatus current = getStatus(wrapper);
      if(current != PlaylistStatus.LOADING) {
         if(current == PlaylistStatus.EXPANDING) {
            return result;
         }

         result = false;
      }

      return result;
   }

   /**
    * True only for SAVING or EXPANDING; for example LOADED-type states such as FRESH give false.
    */
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      boolean result = true;
      PlaylistStatus current = getStatus(wrapper);
      if(current != PlaylistStatus.SAVING) {
         if(current == PlaylistStatus.EXPANDING) {
            return result;
         }

         result = false;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast helper uses this manager, so none of them may run before onCreate.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A store that is saving is left to finish; other reading or writing stores are marked for
      // cancellation.
      if(this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isReading() || this.playlistStore.isWriting())) {
         this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
      }

      // Only an expander still pending or running is cancelled; a finished one is left alone.
      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885342_381489a3e0.PlaylistManager.action.LOAD".equals(action)) {
            // Stored first so isLoadingOrExpanding reports true while the file is read.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the intent has no max-age extra.
            long maxAgeMillis = intent.getLongExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty file name skips loading and ends as ERROR_LOADING with an error
            // broadcast.
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Any of three signals counts as cancelled: the CANCEL flag, a store marked
               // cancelled, or a cancelled expander.
               if(!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME", fileName);
                        loaded.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.localBroadcastManager.sendBroadcast(loaded);
                     }

                     return;
                  }

                  Intent notLoaded = new Intent();
                  notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                  // receivers can tell why nothing loaded.
                  notLoaded.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.STATUS", this.status.name());
                  notLoaded.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME", fileName);
                  this.localBroadcastManager.sendBroadcast(notLoaded);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if("com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885342_381489a3e0.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local; with no current playlist the job ends as ERROR_EXPANDING
            // with an error broadcast that has no file name or id.
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               boolean saveAfterExpanding = false;
               // Missing resource-id extras default to 0 and are passed to getStringArray as they
               // are.
               int filesResId = intent.getIntExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME");
               // A null file name passes this test, in which case savePlaylist later reports
               // ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist expanded = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // Kept in the field so CANCEL and onDestroy can cancel it during expand.
                     this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander is built from only id and title, so the remaining metadata
                        // is copied from the source.
                        this.expander.description = source.description;
                        this.expander.coverImage = source.coverImage;
                        this.expander.author = source.author;
                        this.expander.category = source.category;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancelled expander wins over any result, so even a built playlist ends as
               // CANCELLED_EXPANDING.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(source);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before the broadcast so receivers read the expanded playlist.
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.localBroadcastManager.sendBroadcast(expandedIntent);
                  }

                  // With saving requested the status goes EXPANDED, then SAVING, then SAVED or
                  // ERROR_SAVING within this one intent.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885342_381489a3e0.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; when it is null savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME"));
            return;
         }

         // Cancelling is handled in onStartCommand
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // Handled here because onStartCommand runs at once on the main thread, whereas
         // onHandleIntent would queue CANCEL behind the running job.
         if("com.Jalteria.djopus.bella.ciao.terbaru.Audioplayer_1603885342_381489a3e0.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.playlistStore != null) {
               this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stopping leads to onDestroy, which marks any remaining reading store and pending
            // expander as cancelled.
            this.stopSelf();
         }
      }

      // super still queues the CANCEL intent for onHandleIntent, where it matches no action and
      // does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
