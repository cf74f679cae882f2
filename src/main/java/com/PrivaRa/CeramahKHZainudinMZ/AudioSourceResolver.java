/*
 * Takes one lecture and calls back exactly once, before resolve returns, with either a source to
 * play or an error message and status. The cache check needs both the downloaded flag and the file
 * still on disk, so a file removed outside the cache falls through to the URL.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.content.Context;

import java.io.File;

/**
 * Picks where a lecture plays from: its downloaded file when the cache has it on disk, else its
 * URL when a network is connected.
 */
public class AudioSourceResolver {

    interface PlayerCallback {

        void onAudioReady(AudioSource audioSource);

        /**
         * status -1: no network; -3: the lecture has no file.
         */
        void onStatusError(String errorMessage, int status);
    }

    private final Context context;
    private final AudioCacheManager cache;

    /**
     * @param cache null while the cache service isn't bound.
     */
    AudioSourceResolver(Context context, AudioCacheManager cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * The checks run in order: missing file, cached copy, network, no network. A null cache goes
     * straight to the network check.
     */
    void resolve(AudioItem item, PlayerCallback callback) {
        if (null == item.file || item.file.length() == 0) {
            callback.onStatusError(context.getString(R.string.no_audio_file), -3);
        } else if (null != cache && cache.isCached(item.file) && new File(cache.getFilePath(item.file)).exists()) {
            callback.onAudioReady(new AudioSource(cache.getFilePath(item.file)));
        } else if (NetworkChecker.isAvailable()) {
            // The URL itself becomes the source, and the player reads it over the network.
            callback.onAudioReady(new AudioSource(item.file));
        } else {
            callback.onStatusError(context.getString(R.string.no_network), -1);
        }
    }
}
