/*
 * Holds one lecture's fixed strings from the playlist, plus a duration that play fills in.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

/**
 * One lecture of a playlist.
 */
public class AudioItem {

    /**
     * Null or empty means there is no audio; AudioSourceResolver reports this with status -3.
     */
    final String file;
    final String title;
    final String description;
    final String trackType;
    /**
     * In milliseconds; 0 until the player knows it.
     */
    int duration;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
