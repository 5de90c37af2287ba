package com.Jalteria.djopus.bella.ciao.terbaru;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's song entries by URI, least recently used first. Past its size the least
 * recently used entry is dropped and its downloaded file deleted. The entries are read and changed
 * under the map's lock, as the saver and the updater use the map from their worker threads.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public MapListener mapListener;
    public AudioCacheApi.CacheListener cacheListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, final MapListener mapListener) {
        this.mapListener = mapListener;
        // Access order (true) moves an entry to the end on get and put, so the eldest is the least
        // recently used; containsKey does not move it.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // At most one entry is dropped per put. With size 0, as in EMPTY, the entry just
                // put is the eldest and goes at once, so the map stays empty.
                if (size() <= size)
                    return false;
                // Only a downloaded entry has a file to delete; the listener learns whether the
                // delete succeeded.
                if (eldest.getValue().downloaded) {
                    final String path = getPath(eldest.getValue());
                    final boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.mapListener != null)
                        AudioCacheMap.this.mapListener.onFileDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    private CacheItem item(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Makes the entry when it is new; a new entry or a new state is reported to cacheListener.
     */
    public synchronized void setState(final String uri, final CacheItem.CacheState state) {
        // Checked before item() adds the entry, so a new entry is reported even when its state
        // matches the one a new item starts with.
        final boolean isNew = !items.containsKey(uri);
        final CacheItem item = item(uri);
        if (isNew || (item.state != state)) {
            item.state = state;
            if (cacheListener != null)
                cacheListener.onStateChanged(uri, state);
        }
    }

    public synchronized void setSize(final String uri, final int size) {
        item(uri).size = size;
    }

    public synchronized void setSizeAndState(final String uri, final int size, final CacheItem.CacheState state) {
        setSize(uri, size);
        setState(uri, state);
    }

    public synchronized void setDownloaded(final String uri, final boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setFileName(final String uri, final String fileName) {
        item(uri).fileName = fileName;
    }

    /**
     * A name not used before for a new download of the URI: the time, then the URI's last path
     * segment, with its extension, made safe for a file name.
     */
    public String createFileName(final String uri) {
        // Query and fragment are cut off first; characters other than word characters, '.' and '-'
        // become '_', so "My Song!.mp3" gives "My_Song_.mp3".
        final String name = AudioCacheService.getFileNameFromPath(uri.replaceFirst("[?#].*$", ""));
        // The prefix is the current time in milliseconds, written in base 36.
        return Long.toString(System.currentTimeMillis(), 36) + "_" + name.replaceAll("[^\\w.-]", "_");
    }

    public synchronized CacheItem.CacheState getState(final String uri) {
        return getItem(uri).state;
    }

    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty() and is not added, so readers never grow the map;
        // get still marks a known entry as recently used.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(final String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(final String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * Downloads go to the app's folder of the shared music directory, which needs no Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.Jalteria.djopus.bella.ciao.terbaru").getPath();
    }

    private String getPath(final CacheItem item) {
        // An entry without a file name has the path "", which toTempPath keeps empty.
        return ((item.fileName == null) || item.fileName.isEmpty()) ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Empty while the entry has no file name.
     */
    public synchronized String getFilePath(final String uri) {
        return getPath(getItem(uri));
    }

    public synchronized String getTempPath(final String uri) {
        return toTempPath(getFilePath(uri));
    }

    /**
     * Where FileDownloader writes a file until it is complete: beside it, its name behind a "~",
     * so that it keeps its extension.
     */
    static String toTempPath(final String path) {
        if (path.isEmpty())
            return "";
        // Example: "/a/b/song.mp3" becomes "/a/b/~song.mp3"; with no '/', pos is 0 and the '~'
        // goes in front.
        final int pos = path.lastIndexOf('/') + 1;
        return path.substring(0, pos) + "~" + path.substring(pos);
    }

    /**
     * The entries of other that this map lacks come in; of an entry in both, the downloaded one
     * is kept.
     */
    public synchronized void merge(final AudioCacheMap other) {
        // This map's lock is held, then other's, while copying.
        synchronized (other) {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                // Items are shared with other, not copied; each put here can drop this map's
                // eldest entry and delete its file.
                if ((mine == null) || (!mine.downloaded && entry.getValue().downloaded))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void write(final OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // Format: entry count, then for each entry its URI, file name, size, state name and
        // downloaded flag, least recently used first; read() expects exactly this order.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
        }
        // Flushes the buffer but leaves closing the stream to the caller.
        out.flush();
    }

    public synchronized void read(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        // Read entries are added to those already held, and a URI read again replaces its entry; a
        // count of zero or below reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            final String uri = in.readUTF();
            final CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.size = in.readInt();
            // An unknown state name throws IllegalArgumentException, not IOException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            items.put(uri, item);
        }
    }
}
