/*
 * Runs the same tests against each of the two playlist manager services, one run per class from
 * the parameterized runner, reaching their static members by name through reflection so that one
 * test body serves both. Intents are built from the manager's own action prefix and from extra
 * names shared by both. Each test reads the outcome from the recorded broadcasts, from the
 * manager's current playlist and from its status queries.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist manager, run from its own intents: expand, load, save, cancel and status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra names carry one shared prefix, unlike the actions, whose prefix depends on the
     * manager.
     */
    private static final String EXTRA = "com.Jalteria.djopus.bella.ciao.terbaru.PlaylistManager.extra.";

    /**
     * name = "{0}" labels each run with the manager class under test.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {{Audioplayer_1603885347_e375018bd8_PlaylistManager.class}, {Audioplayer_1603885342_381489a3e0_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Host host = new Host();
    private final List<Intent> broadcasts;

    public PlaylistManagerTest(final Class<? extends IntentService> manager) {
        this.manager = manager;
        // Each manager reports its own action prefix, used for both actions and broadcasts.
        this.prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
        // Recorded from construction on, so each list starts empty and status(i) indexes
        // broadcasts in arrival order.
        this.broadcasts = host.record(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_SAVED");
    }

    private void setCurrent(final Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private <T> T query(final String name) {
        // The first manager exposes its status query as readStatus and the other as getStatus, so
        // that one name is mapped; every query takes a ContextWrapper, which the Application is.
        final String method = (manager == Audioplayer_1603885347_e375018bd8_PlaylistManager.class) && name.equals("getStatus") ? "readStatus" : name;
        return ReflectionHelpers.callStaticMethod(manager, method, ClassParameter.from(ContextWrapper.class, host.app));
    }

    private Intent intent(final String action, final String filename) {
        final Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        // With a null filename the extra is left out, which is how the error cases below are
        // produced.
        return (filename != null) ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private Intent expand(final String filename) {
        // The four resource arrays give the file, title, description and track type of each
        // expanded track, and SAVE_AFTER_EXPANDING writes the result to the file.
        return intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.e375018bd8_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.e375018bd8_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.e375018bd8_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.e375018bd8_track_types);
    }

    private String status(final int broadcast) {
        return broadcasts.get(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandBuildsOneTrackPerFileAndSavesIt() {
        // Expanding fills the current playlist, so one with id p1 is set first.
        setCurrent(new Playlist("p1", "Songs"));
        host.start(expand("p1.playlist"));
        final Playlist expanded = current();
        assertEquals("p1", expanded.id);
        // One track per entry of the files array: three here, the last being the live stream.
        assertEquals(3, expanded.tracks.size());
        final AudioItem last = expanded.tracks.get(2);
        assertEquals(Arrays.asList("DJ Opus Radio", "https://radio.example.com/live", "Live stream", "stream"), Arrays.asList(last.title, last.location, last.description, last.trackType));
        // Status is SAVED, not EXPANDED, because the intent asked to save after expanding.
        assertEquals(PlaylistStatus.SAVED, query("getStatus"));
        assertTrue(host.app.getFileStreamPath("p1.playlist").exists());

        setCurrent(null);
        host.start(expand(null));
        // With neither a current playlist nor a filename, the third broadcast is an ERROR whose
        // status is ERROR_EXPANDING.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"), Host.actions(broadcasts));
        assertEquals("ERROR_EXPANDING", status(2));
    }

    @Test
    public void loadGivesTheSavedPlaylistUnlessStaleOrMissing() throws Exception {
        setCurrent(new Playlist("p2", "Saved"));
        host.start(expand("p2.playlist"));
        setCurrent(null);
        // Clears the broadcasts from expanding so that the indices below count from the first
        // load.
        broadcasts.clear();
        host.start(intent("LOAD", "p2.playlist"));
        assertEquals("p2", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Bella Ciao (Remix)", current().tracks.get(1).title);
        assertEquals(PlaylistStatus.FRESH, query("getStatus"));

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age given next, so that
        // load reports STALE.
        Thread.sleep(5);
        host.start(intent("LOAD", "p2.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        host.start(intent("LOAD", "none.playlist"));
        host.start(intent("LOAD", null));
        // The stale and missing files both give PLAYLIST_NOT_LOADED, and a load with no filename
        // gives ERROR.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), Host.actions(broadcasts));
        assertEquals(Arrays.asList("STALE", "NOT_FOUND", "ERROR_LOADING"), Arrays.asList(status(1), status(2), status(3)));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() throws Exception {
        final Playlist playlist = new Playlist("p3", "Mine");
        playlist.tracks.add(new AudioItem("One", "/music/one.mp3", "", "file"));
        setCurrent(playlist);
        host.start(intent("SAVE", "p3.playlist"));
        // Saving without a filename, and then without a current playlist, each end in an ERROR
        // with ERROR_SAVING.
        host.start(intent("SAVE", null));
        setCurrent(null);
        host.start(intent("SAVE", "p3.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), Host.actions(broadcasts));
        assertEquals(Arrays.asList("ERROR_SAVING", "ERROR_SAVING"), Arrays.asList(status(1), status(2)));

        final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // Reading the file back with a fresh store shows the first save wrote the track.
        store.open(host.app, "p3.playlist");
        assertEquals("/music/one.mp3", store.readPlaylist(host.app).tracks.get(0).location);
    }

    @Test
    public void cancelStopsTheServiceAndWhatItHandlesThen() {
        setCurrent(new Playlist("p4", "Cancelled"));
        // Built directly rather than through the host, so that the LOAD and EXPAND that follow
        // reach the same instance after its CANCEL.
        final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager).create();
        final IntentService service = controller.get();
        // CANCEL is taken in onStartCommand and makes the service stop itself.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // onHandleIntent is called by name because it is not public; after the cancel, each call
        // reports a CANCELLED status instead of doing its work.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent("LOAD", "p4.playlist")));
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, expand("p4.playlist")));
        controller.destroy();
        // LocalBroadcastManager delivers on the main looper, so the broadcasts are only recorded
        // once it is idled.
        Host.idle();
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), Arrays.asList(status(0), status(1)));
        // The cancelled expand left the current playlist without tracks.
        assertTrue(current().tracks.isEmpty());
    }

    @Test
    public void statusQueriesGiveWhatTheServiceRecorded() {
        final List<String> seen = new ArrayList<String>();
        // On every preference change the listener records the status and the three flags, in that
        // order.
        final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
                seen.add(query("getStatus") + " " + query("isExpanding") + " " + query("isLoadingOrExpanding") + " " + query("isSavingOrExpanding"));
            }
        };
        // Before the service has recorded anything, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, query("getStatus"));
        // The status preferences are named after the manager class with _PlaylistManager replaced
        // by .PlaylistManager.
        host.app.getSharedPreferences(manager.getName().replace("_PlaylistManager", ".PlaylistManager"), 0).registerOnSharedPreferenceChangeListener(listener);
        setCurrent(new Playlist("p5", "Status"));
        host.start(expand("p5.playlist"));
        host.start(intent("LOAD", "p5.playlist"));
        // isExpanding holds only while EXPANDING, isLoadingOrExpanding while EXPANDING or LOADING,
        // and isSavingOrExpanding while EXPANDING or SAVING.
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true", "SAVED false false false",
                "LOADING false true false", "FRESH false false false"), seen);
    }
}
