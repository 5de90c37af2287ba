/*
 * Holds a playlist's metadata and tracks, with two helpers that produce one. PlaylistStore saves a
 * playlist to an app-private file as a timestamp, six strings, a track count and four strings per
 * track, and reads it back in that same order. open must run before readPlaylist, because open
 * sets the file name and reads the timestamp alone. PlaylistExpander builds a playlist from
 * parallel arrays. Both helpers keep a volatile state that another thread may set to CANCELLED,
 * and they check it between tracks.
 */
package com.Jalteria.djopus.bella.ciao.terbaru;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

/**
 * A playlist: what it is, and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description = "";
    public String category = "";
    public String author = "";
    public String coverImage = "";
    public final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file. The file's header holds when it
     * was written. Another thread may set state to CANCELLED; the store then stops.
     */
    public static class PlaylistStore {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile because a cancel comes from another thread assigning CANCELLED
         * directly; the loops re-read it before each track.
         */
        public volatile State state = State.IDLE;
        /** When the file opened was written. */
        public long savedAtMillis;
        /**
         * Null for a store built to read, so only a store built with a playlist may call write.
         */
        private final Playlist playlist;
        /**
         * Set by open and used by readPlaylist, which reopens the file under this name.
         */
        private String name;

        /** A store that reads. */
        public PlaylistStore() {
            this(null);
        }

        /** A store that writes the playlist. */
        public PlaylistStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        /**
         * Reads the header of the file; FileNotFoundException when there is no such file.
         */
        public void open(final Context context, final String name) throws IOException {
            this.name = name;
            // Unbuffered, as only the eight-byte header is read here; a missing file throws before
            // savedAtMillis changes.
            final DataInputStream in = new DataInputStream(context.openFileInput(name));
            try {
                savedAtMillis = in.readLong();
            } finally {
                in.close();
            }
        }

        /**
         * Reads the rest of the file opened; null once cancelled.
         */
        public Playlist readPlaylist(final Context context) throws IOException {
            // A store cancelled before reading returns null without opening the file or changing
            // its state.
            if (isCancelled())
                return null;
            state = State.READING;
            final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
            try {
                // open already read the header; it is skipped here to reach the id.
                in.readLong();
                // Fields come in the order write stores them: id and title, then description,
                // category, author and cover image.
                final Playlist result = new Playlist(in.readUTF(), in.readUTF());
                result.description = in.readUTF();
                result.category = in.readUTF();
                result.author = in.readUTF();
                result.coverImage = in.readUTF();
                // A count of 0 or less adds no tracks. A cancel between tracks returns null and
                // leaves the state CANCELLED.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled())
                        return null;
                    // The four strings are passed in the order write stores them: title, location,
                    // description, track type.
                    result.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                finish();
                return result;
            } catch (IOException e) {
                // A file that ends early throws EOFException, which leaves the store FAILED.
                state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist to the file, its header first.
         */
        public void write(final Context context, final String name) throws IOException {
            state = State.WRITING;
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)));
            try {
                // This becomes savedAtMillis when open reads the file back.
                out.writeLong(System.currentTimeMillis());
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.category);
                writeString(out, playlist.author);
                writeString(out, playlist.coverImage);
                out.writeInt(playlist.tracks.size());
                for (final AudioItem track : playlist.tracks) {
                    // InterruptedIOException is an IOException, so the catch below sees it and
                    // keeps the state CANCELLED instead of FAILED.
                    if (isCancelled())
                        throw new InterruptedIOException("Cancelled");
                    writeString(out, track.title);
                    writeString(out, track.location);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
                // Flushing inside the try lets a write error reach the catch and set FAILED before
                // finish can set DONE.
                out.flush();
                finish();
            } catch (IOException e) {
                if (!isCancelled())
                    state = State.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        private void finish() {
            // A cancel that arrives during reading or writing wins over DONE.
            if (!isCancelled())
                state = State.DONE;
        }

        private static void writeString(final DataOutputStream out, final String value) throws IOException {
            // writeUTF throws on null, so null fields are stored as empty strings; a null title
            // reads back as "".
            out.writeUTF((value != null) ? value : "");
        }
    }

    /**
     * Builds a playlist's tracks from the arrays of its files, titles, descriptions and track
     * types. It may be cancelled from another thread; build then gives no playlist.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String category;
        public String author;
        public String coverImage;
        private final Playlist playlist;
        /**
         * Volatile so that a cancel made on another thread is seen by the loop in expand.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(final String id, final String title) {
            this.playlist = new Playlist(id, title);
        }

        /**
         * One track per file; a title, description or type that its array lacks is empty.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // If the expander was cancelled before starting, it adds nothing and stays CANCELLED.
            if (isCancelled())
                return this;
            state = State.RUNNING;
            // The cancel check is part of the loop condition. Tracks added before a cancel stay in
            // the playlist, but build then returns null.
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            if (!isCancelled())
                state = State.DONE;
            return this;
        }

        private static String at(final String[] values, final int i) {
            // Example: with files {a, b, c} and titles {x}, the tracks get the titles x, "" and
            // "".
            return (i < values.length) ? values[i] : "";
        }

        public Playlist build() {
            if (isCancelled())
                return null;
            // Metadata is copied at build time, so values set after expand still reach the
            // playlist; each call returns the same Playlist object.
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
