/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome through broadcasts. A LOAD reads a saved file through
 * Playlist.PlaylistLoader and rejects it when it is too old. An EXPAND builds a larger playlist
 * from the current one plus string-array resources through Playlist.PlaylistExpander, and can then
 * save it. A SAVE writes the current playlist to an app-private file. The current playlist lives
 * in a static field, and each step's LoadState is mirrored to shared preferences for the static
 * queries. A CANCEL is handled in onStartCommand, ahead of queued work.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203855_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change this
     * loader's state while the worker thread may be using it. loadPlaylist and savePlaylist each
     * replace it with a fresh loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of the
     * static accessors. Only a successful LOAD or EXPAND, or setCurrentPlaylist, changes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL and never reset. Once it is set, any later LOAD or EXPAND handled by
     * this same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status. updateStatus also persists it, so getStatus can read it
     * without a service instance.
     */
    private volatile LoadState status = LoadState.UNKNOWN;

    public Audio203855_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio203855_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the loader is left untouched. Otherwise, a loader still
        // loading or saving is marked CANCELLED, and an active expander is cancelled.
        if (status != LoadState.SAVING) {
            if (loader != null) {
                if ((loader.state == Playlist.PlaylistLoader.State.LOADING)
                        || (loader.state == Playlist.PlaylistLoader.State.SAVING)) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.state == Playlist.PlaylistExpander.State.EXPANDING)
                    || (expander.state == Playlist.PlaylistExpander.State.RETRIEVING)) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.CANCEL".equals(action)) {
                // Raised first so that onHandleIntent sees cancellation even if no loader or
                // expander exists yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including CANCEL, is still queued to onHandleIntent, where the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(
                        "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME");
                final long max_age_millisecs = intent.getLongExtra(
                        "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Any of three flags counts as a cancel. The expander may be left over from an
                    // earlier EXPAND in this instance, so a cancelled expansion also turns this
                    // LOAD into a cancelled one.
                    if (cancelled || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null)
                            && (expander.isCancelled()))) {
                        updateStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoaded = new Intent();
                        notLoaded
                                .setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoaded);
                    } else {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loaded);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING with no load
                    // attempted.
                    updateStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(LoadState.EXPANDING);
                Playlist playlist = null;
                // Reads the static once, so the whole expansion works from one snapshot even if
                // setCurrentPlaylist is called meanwhile.
                Playlist old_playlist = currentPlaylist;
                if (old_playlist != null) {
                    String playlist_id = old_playlist.id;
                    int filenames_resid = intent.getIntExtra(
                            "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_resid = intent.getIntExtra(
                            "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_resid = intent.getIntExtra(
                            "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_resid = intent.getIntExtra(
                            "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false. In that
                    // case savePlaylist later rejects it with ERROR_SAVING.
                    boolean save_after_expanding = (!"".equals(filename))
                            && (intent.getBooleanExtra(
                                    "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL that arrived before this request started skips expansion entirely.
                    if (cancelled) {
                        updateStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.id);
                    } else {
                        if (old_playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        old_playlist.id, old_playlist.title);
                                if (expander != null) {
                                    String[] filenames = resources
                                            .getStringArray(filenames_resid);
                                    String[] titles = resources.getStringArray(titles_resid);
                                    String[] descriptions = resources
                                            .getStringArray(descriptions_resid);
                                    String[] track_types = resources
                                            .getStringArray(track_types_resid);
                                    // Carries the old playlist's source, position, index and mode
                                    // over to the expanded one.
                                    expander.source = old_playlist.source;
                                    expander.position = old_playlist.position;
                                    expander.index = old_playlist.index;
                                    expander.mode = old_playlist.mode;
                                    // Each resource id selects a string array; the four arrays are
                                    // handed to addTracks together, and build produces the new
                                    // playlist.
                                    playlist = expander.addTracks(filenames, titles, descriptions,
                                            track_types)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks takes precedence over a built playlist. A cancel
                    // before expanding was already reported above.
                    if (status == LoadState.CANCELLED_EXPANDING) {
                        // nothing to do
                    } else if ((expander != null) && (expander.isCancelled())) {
                        // Uses playlist_id, captured before expanding, because playlist may be
                        // null here.
                        updateStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist == null) {
                        updateStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        updateStatus(LoadState.EXPANDED);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the PLAYLIST_EXPANDED broadcast, so receivers
                            // reading getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            expanded.putExtra(
                                    "com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expanded);
                        }
                        if (save_after_expanding) {
                            // Runs after the expanded broadcast. The save reports its own result
                            // as PLAYLIST_SAVED or ERROR.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand. The error broadcast
                    // carries only the status.
                    updateStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(LoadState.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME"));
            } else if ("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancel, failure, missing file, read error or staleness; status records which
     * case occurred. Only a fresh file yields a Playlist, with status FRESH.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age ignores time spent reading.
                long current_time_millisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled())
                        || (loader.state == Playlist.PlaylistLoader.State.FAILED)) {
                    playlist = null;
                } else {
                    // Example: with max age 86,400,000 ms, a file saved 90,000,000 ms ago is
                    // STALE. A negative age means the saved time lies in the future, which also
                    // counts as stale. A max age of zero or less turns the check off.
                    long fileAge = current_time_millisecs -
                            loader.savedTimeMillis;
                    if ((max_age_millisecs > 0) && ((fileAge < 0) || (fileAge > max_age_millisecs))) {
                        updateStatus(LoadState.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        updateStatus(LoadState.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(LoadState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Overwrites the app-private file, as MODE_PRIVATE does. PLAYLIST_SAVED is sent only after the
     * write, flush and close all succeed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            updateStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(LoadState.SAVING);
            // Replaces the loader field with one wrapping this playlist. A CANCEL arriving during
            // the write therefore marks this loader CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.SAVING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));
                        loader.write(dos);
                        loader.state = Playlist.PlaylistLoader.State.SAVED;
                    } catch (IOException e) {
                        // Marks the loader FAILED, then rethrows to the outer catch, which sets
                        // ERROR_SAVING and broadcasts the error.
                        loader.state = Playlist.PlaylistLoader.State.FAILED;
                        throw e;
                    } finally {
                        if (dos != null) {
                            try {
                                dos.flush();
                            } catch (IOException e) {
                                throw e;
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    updateStatus(LoadState.SAVED);
                    Intent saved = new Intent();
                    saved.setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saved);
                }
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(LoadState.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and commits the name synchronously to private preferences. A query made
     * right after this call therefore sees the new value.
     */
    private void updateStatus(LoadState status) {
        this.status = status;
        SharedPreferences privateSharedPrefs = getSharedPreferences(
                "com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager",
                Context.MODE_PRIVATE);
        if (privateSharedPrefs != null) {
            SharedPreferences.Editor editor = privateSharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN until a status has been stored. Because the value persists, it reflects the
     * last update even after the service has stopped. A stored name that matches no LoadState
     * constant makes valueOf throw.
     */
    static LoadState getStatus(ContextWrapper context) {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences privateSharedPrefs = context.getSharedPreferences(
                "com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((privateSharedPrefs != null)
                && (privateSharedPrefs.contains("STATUS"))) {
            status = LoadState.valueOf(privateSharedPrefs.getString(
                    "STATUS",
                    LoadState.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadState.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND is under way, by the last stored status. A save-after-expand
     * switches it to SAVING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadState status = getStatus(context);
        return ((status == LoadState.LOADING) ||
                (status == LoadState.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadState status = getStatus(context);
        return ((status == LoadState.SAVING) ||
                (status == LoadState.EXPANDING));
    }

    /**
     * Every error broadcast carries the current status name. FILENAME and PLAYLIST_ID are added
     * only when they are non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            errorIntent.putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(errorIntent);
    }

}
