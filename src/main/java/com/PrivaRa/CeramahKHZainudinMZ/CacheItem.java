/*
 * Holds one uri's cache record as plain mutable fields, which AudioCacheMap sets, reads and writes
 * to disk.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

/**
 * What the cache knows of one uri.
 */
public class CacheItem {

    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filePath = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.NONE;
    /**
     * Download percentage, as given to setProgress.
     */
    int progress;

    /**
     * A new item, so that a caller changing it changes no cache.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
