/*
 * Does the saving half of AudioCacheLoader's job. The map arrives as a Parcelable extra and is
 * written with AudioCacheMap.write, the same format the loader reads back. One broadcast reports
 * the outcome and names the file.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME, then broadcasts SAVED, CANCELLED
 * when it was destroyed first, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.example.lectureaudio.extra.AUDIO_CACHE");
        // Starts as CANCELLED, so a service that is already destroyed reports that without
        // writing.
        final Intent broadcast = new Intent("com.example.lectureaudio.AudioCacheSaver.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lectureaudio.extra.FILENAME", fileName);
        if (!destroyed) {
            // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.write(out);
                // If closing the stream, which flushes the buffer, fails afterwards, the catch
                // overwrites SAVED with ERROR.
                broadcast.setAction("com.example.lectureaudio.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                broadcast.setAction("com.example.lectureaudio.AudioCacheSaver.broadcast.ERROR");
            }
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
