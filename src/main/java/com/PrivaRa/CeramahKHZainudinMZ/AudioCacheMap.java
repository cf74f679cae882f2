/*
 * Keeps one CacheItem per uri in a concurrent map and creates an item on the first write. Reads of
 * an absent uri return a fresh default item and add nothing. File paths for downloads come from
 * the app's files directory plus a hash of the uri. One binary layout, produced by write and
 * consumed by read, serves both the cache file and the Parcel form, so the map can travel to the
 * saver and back from the loader.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.os.Parcel;
import android.os.Parcelable;

import com.PrivaRa.CeramahKHZainudinMZ.CacheItem.CacheStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by uri. It is handed to the saver's worker thread while the service goes on
 * changing it, hence the concurrent map.
 */
public class AudioCacheMap implements AudioCacheManager, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * A single listener: setting a new one replaces the old, and null turns notifications off.
     */
    private StatusListener listener;

    private CacheItem item(String uri) {
        // computeIfAbsent creates and stores the item in one step on the concurrent map, so two
        // setters for the same uri share one item.
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }

    /**
     * A folder in the app's own storage.
     */
    @Override
    public String getCacheDirectory() {
        // Needs AppInitializer.init to have run, because the context comes from there.
        return new File(AppInitializer.getContext().getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An absent uri gets CacheItem's defaults (not downloaded, status NONE, progress 0)
        // without adding an entry, so contains stays false.
        return null != item ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public void setDownloaded(String uri, boolean isDownloaded) {
        item(uri).downloaded = isDownloaded;
    }

    @Override
    public void setProgress(String uri, int percentage) {
        item(uri).progress = percentage;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        item(uri).status = status;
        // The listener runs on the caller's thread after the status is stored, so it can read the
        // new value back.
        if (null != listener) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setStatusWithProgress(String uri, int percentage, CacheStatus status) {
        // Progress is stored before the status change fires, so a listener also sees the new
        // percentage.
        setProgress(uri, percentage);
        setStatus(uri, status);
    }

    @Override
    public void setPath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The uri's SHA-256 in hex: no other uri gets it, and it fits any file system.
     */
    @Override
    public String getFileName(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(uri.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, and padding to 64 digits restores them so every
            // name has the same length; a digest starting with byte 0x0a still gives a name
            // starting "0a".
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String createFilePath(String uri) {
        // The same uri always maps to the same path under the cache directory.
        return new File(getCacheDirectory(), getFileName(uri)).getPath();
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        listener = statusListener;
    }

    void write(DataOutputStream out) throws IOException {
        // Layout: the entry count, then for each entry its key, path, downloaded flag, status name
        // and progress. read must take the fields in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            // The status is stored by name, so read needs that name to match a CacheStatus
            // constant.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap cache = new AudioCacheMap();
        // A count of 0 or less yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            // item() adds each entry as it is read, so a repeated key overwrites the fields of the
            // earlier one.
            CacheItem item = cache.item(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The parcel carries the same bytes as the cache file.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel can't throw checked exceptions, so an IOException is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
