/*
 * The player screen ties a playlist, the audio cache and the player service together. onCreate
 * shows a grid, registers for the playlist manager's broadcasts, binds AudioCacheService and
 * requests the load of PLAYLIST_FILE. When no playlist exists, the sample arrays are expanded into
 * one instead. A tap runs TrackTask with the bound cache and passes its result to AudioService. A
 * long press shows progress dialog 3 while the info fields are filled, then rebuilds dialog 2 from
 * them. The shared info fields carry the track's location to the Download button.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The player's screen: lists the current playlist's tracks in an adaptive grid, plays a tapped
 * track, and shows a long-pressed track's info (dialog 2, read while dialog 3 shows), from where
 * the track can be downloaded into the audio cache.
 */
public class Audioplayer_1603885347_e375018bd8 extends Activity {
    /**
     * PLAYLIST_FILE is used both for the first load and as the save target of the sample
     * expansion. CACHE_FILE is the cache file the bound audio cache is switched to.
     */
    static final String PLAYLIST_FILE = "Audioplayer_1603885347_e375018bd8.playlist";
    static final String CACHE_FILE = "Audioplayer_1603885347_e375018bd8.cache";

    /**
     * Set by TrackResultCallback only for the codes -3 and -1, and shown when a track task yields
     * no result. It keeps the last such message until another one arrives.
     */
    String errorMessage = "";
    /**
     * The info fields are filled by ShowTrackInfo or ShowInfoWithoutTags and combined into
     * infoText, which dialog 2 shows. infoLocation is what the Download button sends to the cache.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoLocation = "";
    String infoText = "";
    boolean trackInfoShown;
    /**
     * Null until the binding connects and again after it drops. Taps pass whatever value it holds
     * at that moment.
     */
    AudioCacheService audioCacheService;
    /**
     * Used to post the stream case, so that it runs on the main thread once the long press has
     * been handled, just as the tag reader's callbacks arrive later.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();

    /**
     * Lists the playlist once it is loaded or expanded; when none could be loaded, expands this
     * player's sample playlist and saves it.
     */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The filter lets only three actions through, so anything other than
            // PLAYLIST_NOT_LOADED is LOADED or EXPANDED, and either of those refreshes the grid.
            final String prefix = Audioplayer_1603885347_e375018bd8_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // An empty playlist named after this player becomes current before the expand
                // request. The request passes the sample's resource arrays and the same file name
                // that onCreate loads from.
                Audioplayer_1603885347_e375018bd8_PlaylistManager.setCurrentPlaylist(new Playlist("Audioplayer_1603885347_e375018bd8", getString(R.string.app_name)));
                final Intent expand = new Intent(prefix + "action.EXPAND", null, Audioplayer_1603885347_e375018bd8.this, Audioplayer_1603885347_e375018bd8_PlaylistManager.class);
                expand.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.e375018bd8_files);
                expand.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.e375018bd8_titles);
                expand.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.e375018bd8_descriptions);
                expand.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.e375018bd8_track_types);
                expand.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                expand.putExtra("com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                startService(expand);
            } else {
                final Playlist playlist = Audioplayer_1603885347_e375018bd8_PlaylistManager.getCurrentPlaylist();
                // The adapter keeps its own copy of the track list, so later changes to the
                // playlist's list do not alter what the grid holds until the next broadcast.
                adapter.tracks = new ArrayList<AudioItem>(playlist.tracks);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes the bound audio cache and switches it to this player's cache file.
     */
    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is assumed to be a ServiceBinder of AudioCacheService. The cache file is
            // switched as soon as the service is available.
            audioCacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            audioCacheService.switchCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioCacheService = null;
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final TextView view = new TextView(parent.getContext());
            // Sixteen density-independent pixels are converted to pixels; for example, a density
            // of 2.0 gives 32 pixels of padding on each side.
            final int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            // The holder stores the bound track, so taps on a recycled cell act on the track it
            // currently shows.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * A track's cell: a tap plays the track, a long press shows its info.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackHolder(final View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // Each tap gets a new callback that carries its own item into onTrackResult. A cache
            // service that is not yet connected is passed as null.
            new TrackTask(Audioplayer_1603885347_e375018bd8.this, audioCacheService, item, new TrackResultCallback(Audioplayer_1603885347_e375018bd8.this, item)).execute();
        }

        @Override
        public boolean onLongClick(final View view) {
            // The progress dialog stays up until ShowTrackInfo, ShowInfoWithoutTags or
            // ShowInfoFailure removes it.
            showDialog(3);
            // A stream's tags aren't read.
            if ("stream".equals(item.trackType))
                handler.post(new ShowInfoWithoutTags(Audioplayer_1603885347_e375018bd8.this, item));
            else
                TrackInfo.read(item.location, new ShowTrackInfo(Audioplayer_1603885347_e375018bd8.this, item), new ShowInfoFailure(Audioplayer_1603885347_e375018bd8.this));
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * The Download button of the track-info dialog.
     */
    final class DownloadListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The track sent is the one whose info was last shown. If the cache service is not
            // connected, the button does nothing.
            if (audioCacheService != null)
                audioCacheService.download(infoLocation);
        }
    }

    static final class TrackResultCallback implements TrackTask.Callback {
        final Audioplayer_1603885347_e375018bd8 owner;
        final AudioItem item;

        TrackResultCallback(Audioplayer_1603885347_e375018bd8 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result) {
            onTrackResult(this.owner, this.item, result);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Messages with any other code are dropped.
            if(code == -3 || code == -1) {
                this.owner.errorMessage = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audioplayer_1603885347_e375018bd8 owner;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1603885347_e375018bd8 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is closed first, whatever the outcome.
            this.owner.removeDialog(3);
            clearInfo(this.owner);
            this.owner.infoTitle = this.item.title;
            // Without tags, the dialog still shows the title and the location.
            if(info != null) {
                this.owner.infoArtist = info.artist;
                this.owner.infoAlbum = info.album;
                this.owner.infoYear = info.year;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoYear = "";
            }

            this.owner.infoComment = "";
            this.owner.infoLocation = this.item.location;
            buildInfoText(this.owner);
            this.owner.trackInfoShown = true;
            // A managed dialog is created only once per id and then reused, so dialog 2 must be
            // removed before showDialog can rebuild it with the new infoText.
            removeInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    static final class ShowInfoWithoutTags implements Runnable {
        final Audioplayer_1603885347_e375018bd8 owner;
        final AudioItem item;

        ShowInfoWithoutTags(Audioplayer_1603885347_e375018bd8 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // The steps match ShowTrackInfo except that no tags are used. Removing dialog 2
            // earlier does no harm, because the dialog is only rebuilt at showDialog.
            this.owner.removeDialog(3);
            clearInfo(this.owner);
            removeInfoDialog(this.owner);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
            this.owner.infoComment = "";
            this.owner.infoLocation = this.item.location;
            buildInfoText(this.owner);
            this.owner.trackInfoShown = true;
            this.owner.showDialog(2);
        }
    }

    static final class ShowInfoFailure implements Runnable {
        final Audioplayer_1603885347_e375018bd8 owner;

        ShowInfoFailure(Audioplayer_1603885347_e375018bd8 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            // On failure, only the progress dialog is closed; the info fields and dialog 2 are
            // left as they were.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The track task's result for the item: it plays through AudioService, or without a result the
     * error message shows.
     */
    static void onTrackResult(final Audioplayer_1603885347_e375018bd8 owner, final AudioItem item, final TrackResult result) {
        // The result's path is what plays, while the item's location goes along as well, so that
        // AudioService can find the track in the playlist and move on to the next one.
        if (result != null) {
            final Intent play = new Intent(AudioService.ACTION_PLAY, null, owner, AudioService.class);
            play.putExtra(AudioService.EXTRA_PATH, result.path);
            play.putExtra(AudioService.EXTRA_LOCATION, item.location);
            owner.startService(play);
        } else {
            // The message may be empty, or stale from an earlier task, because errorMessage is
            // only ever overwritten.
            Toast.makeText(owner, owner.errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the info shown before.
     */
    static void clearInfo(final Audioplayer_1603885347_e375018bd8 owner) {
        // infoText is cleared too, so no text from an earlier track survives into the next dialog.
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = "";
        owner.infoText = "";
    }

    /**
     * Builds the track-info text from the info fields, a line for each one that isn't empty.
     */
    static void buildInfoText(final Audioplayer_1603885347_e375018bd8 owner) {
        // Each non-empty field becomes one formatted line. For example, a title and a year with
        // everything else empty give two lines joined by a single newline, with no trailing
        // newline.
        final StringBuilder text = new StringBuilder();
        owner.appendInfo(text, R.string.info_title, owner.infoTitle);
        owner.appendInfo(text, R.string.info_artist, owner.infoArtist);
        owner.appendInfo(text, R.string.info_album, owner.infoAlbum);
        owner.appendInfo(text, R.string.info_year, owner.infoYear);
        owner.appendInfo(text, R.string.info_comment, owner.infoComment);
        owner.appendInfo(text, R.string.info_location, owner.infoLocation);
        owner.infoText = text.toString();
    }

    /**
     * Removes the track-info dialog, so that the next showDialog(2) builds it with the new text.
     */
    static void removeInfoDialog(final Audioplayer_1603885347_e375018bd8 owner) {
        owner.removeDialog(2);
    }

    private void appendInfo(final StringBuilder text, final int format, final String value) {
        if ((value != null) && (value.length() > 0)) {
            // A newline goes only between lines, never before the first.
            if (text.length() > 0)
                text.append('\n');
            text.append(getString(format, value));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView recyclerView = new RecyclerView(this);
        // The number of grid columns comes from a resource integer.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        final String prefix = Audioplayer_1603885347_e375018bd8_PlaylistManager.getActionPrefix();
        // The receiver is registered before the load request is started, so the reply cannot
        // arrive unheard.
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The binding connects asynchronously, so taps that come before it connects see a null
        // cache service.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1603885347_e375018bd8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and the service unbound, mirroring the registration and
        // binding in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            // The message is fixed when the dialog is built, which is why it is removed before
            // each showing.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(R.string.download, new DownloadListener())
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        if (id == 3) {
            // Indeterminate, because reading the info reports no progress.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
