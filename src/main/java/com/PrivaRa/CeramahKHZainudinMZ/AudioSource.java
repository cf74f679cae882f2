/*
 * Holds one immutable location string, which play hands to MediaPlayer.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

/**
 * Where a lecture plays from: its downloaded file's path or its URL.
 */
final class AudioSource {

    final String uri;

    AudioSource(String uri) {
        this.uri = uri;
    }
}
