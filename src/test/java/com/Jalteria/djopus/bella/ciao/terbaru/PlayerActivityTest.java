/*
 * Starts the player activity as Robolectric builds an activity, with a Host running the services
 * it starts and binds, then checks the track grid, what plays on a tap, what a long press shows
 * and the download button of the info dialog. A playlist is written with Playlist.PlaylistStore to
 * the activity's PLAYLIST_FILE before a start so that the activity lists it. Playback and tag
 * reading come from Robolectric's media shadows, which each test primes for every data source it
 * uses.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player, started as Android starts its launcher activity, with Android's part played for the
 * services it starts and binds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final byte[] SONG = "ID3 the song's bytes".getBytes();
    /**
     * Created first so the app's statics are cleared before the cache service is built and bound.
     */
    private final Host host = new Host();
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    /**
     * setup runs the activity through its start-up lifecycle, and drain runs the services it
     * started; the grid is the first child of the content view.
     */
    private RecyclerView start() {
        final Audioplayer_1603885347_e375018bd8 activity = Robolectric.buildActivity(Audioplayer_1603885347_e375018bd8.class).setup().get();
        host.drain();
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the player on a saved playlist of these tracks. */
    private RecyclerView startWith(final AudioItem... tracks) throws Exception {
        final Playlist playlist = new Playlist("test", "Test");
        // The tracks go straight into the playlist that is written, so the activity lists them in
        // this order.
        playlist.tracks.addAll(Arrays.asList(tracks));
        new Playlist.PlaylistStore(playlist).write(host.app, Audioplayer_1603885347_e375018bd8.PLAYLIST_FILE);
        return start();
    }

    private static List<String> titles(final RecyclerView list) {
        final List<String> titles = new ArrayList<String>();
        // Only attached children are read, so these are the titles of the tracks laid out on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    private static String message() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when there is no dialog, so await conditions can call equals or
        // startsWith without a null check.
        return (dialog != null) ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    private static void awaitToast(final String text) throws InterruptedException {
        Host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the track and waits for what plays; its data source. */
    private DataSource play(final RecyclerView list, final int track) throws InterruptedException {
        // The tap leads to a service start on another thread, so the test polls until a start is
        // recorded, then drain delivers it.
        list.getChildAt(track).performClick();
        Host.await(() -> shadowOf(host.app).peekNextStartedService() != null);
        host.drain();
        final AudioService player = host.service(AudioService.class);
        // The running AudioService must report its player as playing before its data source is
        // returned.
        assertTrue(player.mediaPlayer.isPlaying());
        return shadowOf(player.mediaPlayer).getDataSource();
    }

    @Test
    public void listsTheSamplePlaylistThenTheSavedOneInAnAdaptiveGrid() {
        final String prefix = Audioplayer_1603885347_e375018bd8_PlaylistManager.getActionPrefix();
        final List<Intent> broadcasts = host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_LOADED");
        // The sample titles come from the resource arrays that the playlist manager expands on
        // first start.
        final List<String> sample = Arrays.asList("Bella Ciao", "Bella Ciao (Remix)", "DJ Opus Radio");
        RecyclerView list = start();
        assertEquals(sample, titles(list));
        // Two columns in portrait; with the +land qualifier appended, a fresh activity lays out
        // three.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("+land");
        list = start();
        assertEquals(sample, titles(list));
        final GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        assertEquals(3, grid.getSpanCount());
        // Attached again, the grid adapts the count it was given, not the one it chose.
        list.setLayoutManager(null);
        list.setLayoutManager(grid);
        assertEquals(3, grid.getSpanCount());
        // The first start expands the sample and saves it, and the second loads the saved copy, so
        // each broadcast comes exactly once.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), Host.actions(broadcasts));
    }

    @Test
    public void tappedTrackPlaysFromItsFileOrDownloadedCopyElseTheErrorShows() throws Exception {
        final File song = new File(host.app.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), SONG);
        final String remote = Host.serve("/remote.mp3", 200, "audio/mpeg", SONG);
        final RecyclerView list = startWith(new AudioItem("Local", song.getPath(), "", "file"), new AudioItem("Remote", remote, "", "file"),
                new AudioItem("Nowhere", "", "", "file"), new AudioItem("Missing", "/music/missing.mp3", "", "file"));
        // The shadow player needs media info for each data source it gets; here a 1000 ms duration
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(DataSource.toDataSource(song.getPath()), play(list, 0));
        // When it ends, the next track of the playlist plays.
        final AudioService player = host.service(AudioService.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Ending the local track makes the player move on to the remote one, which is played from
        // its URL.
        shadowOf(player.mediaPlayer).invokeCompletionListener();
        assertEquals(DataSource.toDataSource(remote), shadowOf(player.mediaPlayer).getDataSource());

        cache.download(remote);
        host.drain();
        final String copy = cache.getFilePath(remote);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Once the remote song is in the cache, tapping it plays the cached copy rather than the
        // URL.
        assertEquals(DataSource.toDataSource(copy), play(list, 1));

        // A track with an empty location gives the no_track_location toast instead of playback.
        list.getChildAt(2).performClick();
        awaitToast(host.app.getString(R.string.no_track_location));
        list.getChildAt(3).performClick();
        // A file path that does not exist gives the file_not_found toast with that path.
        awaitToast(host.app.getString(R.string.file_not_found, "/music/missing.mp3"));
        new File(copy).delete();
        // With the cached copy deleted and no active network, the remote track gives the
        // no_network toast.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.getChildAt(1).performClick();
        awaitToast(host.app.getString(R.string.no_network));
    }

    @Test
    public void longPressedTrackShowsItsTagsOrTitleAndLocationOrFails() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Opus");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Terbaru");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The broken file makes the tag reader throw, which must surface as a toast, not a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
        final RecyclerView list = startWith(new AudioItem("Tagged", "/music/tagged.mp3", "", "file"),
                new AudioItem("Radio", "https://radio.example.com/live", "", "stream"), new AudioItem("Broken", "/music/broken.mp3", "", "file"));
        list.getChildAt(0).performLongClick();
        // Tags are read off the main thread; the message lists the title, each known tag and then
        // the location, one per line.
        Host.await(() -> message().equals("Title: Tagged\nArtist: DJ Opus\nAlbum: Terbaru\nYear: 2020\nLocation: /music/tagged.mp3"));
        list.getChildAt(1).performLongClick();
        Host.idle();
        // A stream track shows only its title and location.
        assertEquals("Title: Radio\nLocation: https://radio.example.com/live", message());
        list.getChildAt(2).performLongClick();
        awaitToast(host.app.getString(R.string.unable_to_get_track_info));
    }

    @Test
    public void downloadFromTheInfoDialogPutsTheTrackInTheCache() throws Exception {
        final String remote = Host.serve("/info.mp3", 200, "audio/mpeg", SONG);
        final RecyclerView list = startWith(new AudioItem("Remote", remote, "", "file"));
        list.getChildAt(0).performLongClick();
        Host.await(() -> message().startsWith("Title: Remote"));
        // The positive button of the info dialog requests the download, and drain runs the
        // FileDownloader it starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.drain();
        assertTrue(cache.isFileCached(remote));
        assertTrue(new File(cache.getFilePath(remote)).exists());
    }
}
