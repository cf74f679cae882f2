/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the cache list saved under
 * the given name and reports in a single broadcast that carries both the name and a map. The
 * action starts as LOADED, may be overwritten by ERROR and then by CANCELLED, so cancellation wins
 * over both.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new AudioCacheMap, then broadcasts LOADED with it,
 * CANCELLED when it was destroyed first, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
        final Intent broadcast = new Intent("com.example.lectureaudio.AudioCacheLoader.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lectureaudio.extra.FILENAME", fileName);
        // A cache never saved loads empty, so that the service has a name to save to when it ends.
        AudioCacheMap cache = new AudioCacheMap();
        if (getFileStreamPath(fileName).exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cache = AudioCacheMap.read(in);
            } catch (IOException e) {
                // The map stays empty here, so an ERROR broadcast still carries an empty cache the
                // receiver can use.
                broadcast.setAction("com.example.lectureaudio.AudioCacheLoader.broadcast.ERROR");
            }
        }
        // Checked once, after the read, so a read already under way finishes before the cancel is
        // reported.
        if (destroyed) {
            broadcast.setAction("com.example.lectureaudio.AudioCacheLoader.broadcast.CANCELLED");
        }
        broadcast.putExtra("com.example.lectureaudio.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
