package com.Jalteria.djopus.bella.ciao.terbaru;

/**
 * One track of a playlist: its title, its location (a file path or a URL), a description and its
 * track type, such as "file" or "stream".
 */
public class AudioItem {
    /**
     * location also identifies the track when AudioService looks for the next one, so two tracks
     * should not share it.
     */
    public final String title;
    public final String location;
    public final String description;
    public final String trackType;

    public AudioItem(final String title, final String location, final String description, final String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
