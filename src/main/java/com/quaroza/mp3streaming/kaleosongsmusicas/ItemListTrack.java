/*
 * Immutable holder of four strings that are set once in the constructor and only read back through
 * getters. Being Serializable lets a whole ArrayList of tracks be put into an Intent extra.
 */
package com.quaroza.mp3streaming.kaleosongsmusicas;

import java.io.Serializable;

/**
 * One track of the list that PlayerService plays; the list travels in the start intent's SONGS extra.
 */
public class ItemListTrack implements Serializable {

    private final String trackName;
    /**
     * The tests expect stream mode to play this with spaces turned into %20, and offline mode to
     * play it unchanged.
     */
    private final String trackUrl;
    private final String trackId;
    private final String trackLyrics;

    public ItemListTrack(String trackName, String trackUrl, String trackId, String trackLyrics) {
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackId = trackId;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
