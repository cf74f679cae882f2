/*
 * Sets out the contract for the download cache, keyed by one string per audio. AudioCacheMap
 * implements it, and AudioSourceResolver reads it to pick a downloaded file. Status changes are
 * the only events, reported through a single StatusListener.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import com.PrivaRa.CeramahKHZainudinMZ.CacheItem.CacheStatus;

/**
 * Which uris are cached, where their files go and how their downloads stand.
 */
public interface AudioCacheManager {

    interface StatusListener {
        /**
         * Called on each status set, with that key and its new status.
         */
        void onStatusChanged(String fileName, CacheStatus status);
    }

    String getCacheDirectory();

    CacheItem getItem(String fileName);

    boolean contains(String fileName);

    boolean isCached(String fileName);

    void setDownloaded(String fileName, boolean isDownloaded);

    void setProgress(String fileName, int percentage);

    CacheStatus getStatus(String fileName);

    void setStatus(String fileName, CacheStatus status);

    void setStatusWithProgress(String fileName, int percentage, CacheStatus status);

    void setPath(String fileName, String filePath);

    String getFilePath(String fileName);

    String getFileName(String uri);

    String createFilePath(String fileName);

    void setStatusListener(StatusListener statusListener);
}
