/*
 * Callback through which a tag read hands back its single result, either a TrackInfo or null.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

interface TrackInfoListener {

    /**
     * trackInfo is null when the audio has no tags.
     */
    void onTrackInfoReceived(TrackInfo trackInfo);
}
