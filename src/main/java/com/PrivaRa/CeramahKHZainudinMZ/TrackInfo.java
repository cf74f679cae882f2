/*
 * Immutable set of three tags. The constructor turns each null into "", so readers need no null
 * check; a missing album, for example, prints as "Album: " with nothing after it.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

/**
 * The tags read from a lecture's audio; a missing tag is "".
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = null != artist ? artist : "";
        this.album = null != album ? album : "";
        this.genre = null != genre ? genre : "";
    }
}
