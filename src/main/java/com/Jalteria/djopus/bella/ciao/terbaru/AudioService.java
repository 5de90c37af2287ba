/*
 * Plays audio in a started service. A PLAY request replaces any current MediaPlayer, prepares the
 * new one asynchronously and starts it once it is ready. When a track completes, the next track is
 * looked up in the most recently reported playlist by the stored location, and playback chains on
 * until there is no next track.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays the track it is started with through MediaPlayer and, when a track ends, the
 * next track of the playlist that the playlist managers last reported.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.Jalteria.djopus.bella.ciao.terbaru.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.Jalteria.djopus.bella.ciao.terbaru.extra.PATH";
    static final String EXTRA_LOCATION = "com.Jalteria.djopus.bella.ciao.terbaru.extra.LOCATION";
    /**
     * Written by the playlist callbacks and read when a track completes; it is volatile so that a
     * playlist set on another thread is seen here.
     */
    private static volatile Playlist playlist;
    MediaPlayer mediaPlayer;
    /** The location of the track playing, which finds it in the playlist. */
    private String location;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Clients cannot bind; they can only start the service with PLAY intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction()))
            play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_LOCATION));
        // If the system kills the service, it is not restarted; playback resumes only with a new
        // PLAY request.
        return Service.START_NOT_STICKY;
    }

    private void play(final String path, final String location) {
        // The old player is released first, so at most one MediaPlayer is held at a time and a new
        // request cuts off the current track.
        release();
        this.location = location;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        player.start();
    }

    @Override
    public void onCompletion(final MediaPlayer player) {
        // The playlist is read once, so the loop works on one list even if a new playlist is
        // reported meanwhile.
        final Playlist current = playlist;
        if (current != null) {
            // The loop stops before the last index, so i + 1 is always valid. With tracks A, B, C
            // and location B, i = 1 matches and C plays. With location C, or a location that is
            // not in the list, nothing matches and the service stops.
            for (int i = 0; i < current.tracks.size() - 1; i++) {
                if (current.tracks.get(i).location.equals(location)) {
                    final AudioItem next = current.tracks.get(i + 1);
                    // The next track plays from its own location, which also becomes the location
                    // used to find the track after it.
                    play(next.location, next.location);
                    return;
                }
            }
        }
        release();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
