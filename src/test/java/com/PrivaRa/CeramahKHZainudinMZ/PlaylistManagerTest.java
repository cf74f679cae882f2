/*
 * Drives the playlist manager service under Robolectric by starting it with action intents and
 * checking the broadcasts it sends back. Each test first sets the static current playlist, then
 * calls send, and then await or status, which run the queued service through ServiceHost until the
 * matching broadcast arrives. The test then reads the broadcast's extras, getCurrentPlaylist or
 * the status that getStatus stores for the app. The listener is registered in setUp before
 * anything is started. await removes each broadcast it returns, so a second wait for the same
 * action needs a new broadcast.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Audio203855_PlaylistManager's actions, as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Broadcast actions are this prefix plus a suffix such as PLAYLIST_LOADED. Unlike EXTRA, this
     * prefix contains Audio203855.
     */
    private static final String BROADCAST = "com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.";

    private Application app;
    private ServiceHost host;
    /**
     * Broadcasts caught but not yet taken off by await. The list grows only while ServiceHost
     * idles the main looper.
     */
    private List<Intent> received;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The constructor creates AudioCacheService and hands its binder to bindService, so every
        // test starts with that service running.
        host = new ServiceHost();
        // Registered before any send, so no broadcast from a run service is missed.
        received = host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    /**
     * startService only queues the intent under Robolectric, and the service runs when await or
     * status picks it up. Every call passes the same four resource arrays and SAVE_AFTER_EXPANDING
     * true, so an EXPAND is expected to end in a PLAYLIST_SAVED too.
     */
    private void send(String action, String fileName) {
        app.startService(new Intent(app, Audio203855_PlaylistManager.class)
                .setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Waits up to 10 s for the next broadcast with this suffix and returns its STATUS extra.
     */
    private String status(String broadcast) throws Exception {
        return host.await(received, BROADCAST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Needs a current playlist to be set.
     */
    private static List<String> titles() {
        return Audio203855_PlaylistManager.getCurrentPlaylist().items.stream()
                .map(item -> item.title).collect(Collectors.toList());
    }

    @Test
    public void expandSavesAndLoadGivesTheSameLectures() throws Exception {
        // A playlist with id "lectures" and no items. Its index of 2 must survive the save and the
        // later load.
        final Playlist empty = new Playlist.PlaylistExpander("lectures", "Lectures").build();
        empty.index = 2;
        Audio203855_PlaylistManager.setCurrentPlaylist(empty);
        send("EXPAND", "lectures.playlist");
        // PLAYLIST_ID is the first builder argument.
        assertEquals("lectures", host.await(received, BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // No SAVE action is sent; this save comes from SAVE_AFTER_EXPANDING.
        host.await(received, BROADCAST + "PLAYLIST_SAVED");
        assertEquals(LoadState.SAVED, Audio203855_PlaylistManager.getStatus(app));

        // Cleared so that the titles below can come only from the file.
        Audio203855_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", "lectures.playlist");
        host.await(received, BROADCAST + "PLAYLIST_LOADED");
        // The expanded playlist holds the resource titles in this order.
        assertEquals(Arrays.asList("On Patience", "On Gratitude", "On Neighbours"), titles());
        assertEquals(2, Audio203855_PlaylistManager.getCurrentPlaylist().index);
        // A load leaves FRESH stored, where the save had left SAVED.
        assertEquals(LoadState.FRESH, Audio203855_PlaylistManager.getStatus(app));
    }

    @Test
    public void staleMissingAndForeignFilesAreNotLoaded() throws Exception {
        Audio203855_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("old", "Old").build());
        send("SAVE", "old.playlist");
        host.await(received, BROADCAST + "PLAYLIST_SAVED");
        // Makes the file older than the 10 ms MAX_AGE_MILLISECS below. Saved at t and loaded at
        // t+20 or later, the file's age of at least 20 ms exceeds 10 ms, which gives STALE.
        Thread.sleep(20);
        // Sent without the resource ids. The max age must be a long extra.
        app.startService(new Intent(app, Audio203855_PlaylistManager.class)
                .setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.LOAD")
                .putExtra(EXTRA + "FILENAME", "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        // No file of this name was ever written.
        send("LOAD", "missing.playlist");
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // Not a playlist file: the load fails and the stored status stays at LOADING.
        try (FileOutputStream out = app.openFileOutput("foreign.playlist", 0)) {
            out.write("not a playlist".getBytes());
        }
        send("LOAD", "foreign.playlist");
        // The STATUS extra reports the stored state at the failure, not an error value.
        assertEquals("LOADING", status("PLAYLIST_NOT_LOADED"));
        // LOADING counts as loading but not as saving.
        assertTrue(Audio203855_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio203855_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void withNoPlaylistOrAfterCancelTheActionsFail() throws Exception {
        // With no current playlist, both EXPAND and SAVE report ERROR.
        Audio203855_PlaylistManager.setCurrentPlaylist(null);
        send("EXPAND", "lectures.playlist");
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        send("SAVE", "lectures.playlist");
        assertEquals("ERROR_SAVING", status("ERROR"));
        // The error is also stored, not just broadcast.
        assertEquals(LoadState.ERROR_SAVING, Audio203855_PlaylistManager.getStatus(app));

        Audio203855_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("lectures", "Lectures").build());
        // CANCEL is never awaited. runUntil starts intents in queue order, so CANCEL runs before
        // the EXPAND, and the EXPAND still fails although a playlist is set.
        send("CANCEL", null);
        send("EXPAND", "lectures.playlist");
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        // A cancelled expansion no longer counts as expanding.
        assertFalse(Audio203855_PlaylistManager.isLoadingOrExpanding(app));
    }
}
