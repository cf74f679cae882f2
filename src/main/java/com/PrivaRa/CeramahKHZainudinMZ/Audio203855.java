/*
 * Lists the lectures of the playlist that Audio203855_PlaylistManager loads or builds, plays them
 * through one MediaPlayer, and reads their tags on request. onCreate asks the manager to load the
 * saved playlist and the cache service to load its list. The manager's broadcast then either fills
 * the list or triggers expanding from resources, which ends in another broadcast. A tap goes
 * through AudioSourceResolver, whose callback calls play. The track info item starts a tag read on
 * a worker thread that races a five-second timeout, and whichever ends first fills the shared
 * fields behind dialog 2; onStop writes the playing position into the playlist and asks the
 * manager to save it.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher screen: lists the playlist's lectures, plays the one tapped, downloads or deletes
 * one on a long press, and shows the playing lecture's track info.
 */
public class Audio203855 extends ActionBarListActivity {

    /**
     * The same file name is passed with every load, expand and save, so all three use one file.
     */
    private static final String PLAYLIST_FILE = "audio203855.playlist";

    /**
     * Recorded by PlayCallback while resolving a lecture, and shown in a toast.
     */
    String errorMessage;
    // Track info shown by dialog 2, filled by TrackInfoCallback and TrackInfoTimeout.
    String title;
    String artist;
    String album;
    String genre;
    String subtitle;
    int duration;
    /**
     * True once the current lecture's info has been filled in. play clears it, so the next menu
     * request reads the new lecture's tags.
     */
    boolean ready;

    /**
     * Carries the tag read's answer and the timeout onto the main thread, and onDestroy clears
     * both through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListView list;
    /**
     * Null until the bind completes and again after a disconnect. AudioSourceResolver takes null
     * as no cache, so an early tap can only play from the network.
     */
    private AudioCacheService cacheService;
    private MediaPlayer player;
    /**
     * current and currentSource are set together in play. onStop and the track info read use both,
     * and a null current means nothing has been started.
     */
    private AudioItem current;
    private AudioSource currentSource;
    /**
     * Kept so that cancelTrackInfoTimeout can remove this exact runnable from the handler.
     */
    private Runnable trackInfoTimeout;
    /**
     * The track info read whose answer is awaited; null drops it.
     */
    private TrackInfoListener trackInfoListener;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no saved playlist, so one is built; LOADED and EXPANDED
            // both mean the current playlist is ready to show.
            if ("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service hands back its LocalBinder, so the cast yields the running instance that
            // AudioSourceResolver checks for downloaded files.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        // Taps go to onItemClick, and long presses open the context menu registered next.
        list.setOnItemClickListener(this);
        registerForContextMenu(list);
        setContentView(list);

        final IntentFilter filter = new IntentFilter("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From TIRAMISU on, the flag keeps the receiver to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistReceiver, filter);
        }
        // Loading runs in the manager service, and its result comes back as one of the broadcasts
        // above, which is why the receiver is registered first.
        startService(new Intent(this, Audio203855_PlaylistManager.class)
                .setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.LOAD")
                .putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME", PLAYLIST_FILE));

        // LOAD_CACHE makes the service read its saved list, while the bind below gives this
        // activity a direct reference for lookups.
        startService(new Intent(this, AudioCacheService.class)
                .setAction("com.example.lectureaudio.AudioCache.action.LOAD_CACHE"));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    /**
     * No saved playlist: start an empty one and have the manager fill it from the string arrays.
     */
    private void expandPlaylist() {
        Audio203855_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("audio203855", getTitle().toString()).build());
        // Expansion runs in the manager service; when it broadcasts PLAYLIST_EXPANDED, the
        // receiver answers with showPlaylist.
        startService(new Intent(this, Audio203855_PlaylistManager.class)
                .setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.EXPAND")
                .putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILES_RES_ID", R.array.audio_files)
                .putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.TITLES_RES_ID", R.array.audio_titles)
                .putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                .putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio_track_types)
                .putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                .putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        final Playlist playlist = Audio203855_PlaylistManager.getCurrentPlaylist();
        // Rows are built in playlist order, so a list position is also the index into
        // playlist.items that onItemClick and onContextItemSelected use.
        final List<Map<String, String>> rows = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            final Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            row.put("description", item.description);
            rows.add(row);
        }
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}));
        // Scrolls to the lecture that onStop recorded; for example, index 4 brings the fifth row
        // into view.
        list.setSelection(playlist.index);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AudioItem item = Audio203855_PlaylistManager.getCurrentPlaylist().items.get(position);
        // resolve calls its callback before it returns, so any errorMessage that PlayCallback
        // records is already set when the next line checks it. Clearing the message afterwards
        // keeps a later tap from showing an old one.
        new AudioSourceResolver(this, cacheService).resolve(item, new PlayCallback(this, item));
        if (null != errorMessage) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            errorMessage = null;
        }
    }

    /**
     * The lecture recorded on stop resumes at its position when it plays from the same source.
     */
    private void play(final AudioItem item, AudioSource audioSource) {
        final Playlist playlist = Audio203855_PlaylistManager.getCurrentPlaylist();
        // Say playlist.index is 2, the third item is tapped, and its uri equals the saved
        // playlist.source. Then start is the saved playlist.position, for example 90000 ms. A
        // different lecture, or the same one now playing from its downloaded file rather than its
        // URL, starts at 0.
        final int start = (playlist.items.indexOf(item) == playlist.index && audioSource.uri.equals(playlist.source))
                ? playlist.position : 0;
        current = item;
        currentSource = audioSource;
        ready = false;
        // Only one player exists at a time; releasing the old one before replacing it also stops
        // its sound.
        if (null != player) {
            player.release();
        }
        player = new MediaPlayer();
        // Runs once preparation ends. The duration is stored on the item for the track info
        // dialog, and the seek happens here because a MediaPlayer can't seek before it is
        // prepared.
        player.setOnPreparedListener(preparedPlayer -> {
            item.duration = preparedPlayer.getDuration();
            preparedPlayer.seekTo(start);
            preparedPlayer.start();
        });
        try {
            player.setDataSource(audioSource.uri);
            player.prepareAsync();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.unable_to_play, item.title), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.track_info) {
            return super.onOptionsItemSelected(item);
        }
        // Nothing has played yet, so there is no track to tell of.
        if (null == current) {
            return true;
        }
        // The fields already hold this lecture's info, so the dialog is shown again without a new
        // read.
        if (ready) {
            showDialog(2);
        } else {
            // Progress dialog first, then the timeout, then the read. The read's answer and the
            // timeout each cancel the other, so the timeout must be stored before the read can
            // answer.
            showDialog(3);
            trackInfoTimeout = new TrackInfoTimeout(this, current);
            handler.postDelayed(trackInfoTimeout, 5000);
            readTrackInfo(current, currentSource.uri);
        }
        return true;
    }

    /**
     * Reads the tags off the main thread and answers on it, unless the read was dropped meanwhile.
     */
    private void readTrackInfo(final AudioItem item, final String uri) {
        final TrackInfoListener listener = new TrackInfoCallback(this, item);
        // Storing the listener marks this read as the awaited one. The main-thread check below
        // compares against it, so once the listener is dropped any later answer is discarded.
        trackInfoListener = listener;
        new Thread(() -> {
            TrackInfo trackInfo = null;
            boolean failed = false;
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try {
                    // A URL needs the headers form; the plain form takes a file path.
                    if (uri.startsWith("http")) {
                        retriever.setDataSource(uri, new HashMap<>());
                    } else {
                        retriever.setDataSource(uri);
                    }
                    final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // When all three tags are missing, trackInfo stays null, and TrackInfoCallback
                    // shows that as empty strings.
                    if (null != artist || null != album || null != genre) {
                        trackInfo = new TrackInfo(artist, album, genre);
                    }
                } finally {
                    retriever.release();
                }
            } catch (RuntimeException | IOException e) {
                failed = true;
            }
            // Copied into final locals so that the lambda posted below can capture them.
            final TrackInfo found = trackInfo;
            final boolean readFailed = failed;
            handler.post(() -> {
                // A different or null listener means this read timed out, was replaced by a newer
                // read, or the activity is being destroyed.
                if (listener != trackInfoListener) {
                    return;
                }
                if (readFailed) {
                    // The failure path clears the timeout and the listener here, because
                    // TrackInfoFailure touches neither.
                    cancelTrackInfoTimeout();
                    dropTrackInfoListener();
                    new TrackInfoFailure(this).run();
                } else {
                    listener.onTrackInfoReceived(found);
                }
            });
        }).start();
    }

    private void removeTrackInfoDialog() {
        // removeDialog makes the next showDialog(2) build the alert again from the current fields,
        // instead of reusing the one built for an earlier lecture.
        removeDialog(2);
    }

    private void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    private void dropTrackInfoListener() {
        trackInfoListener = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog shown while tags are read; id 2 is the track info alert.
        if (3 == id) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (2 == id) {
            return new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(getString(R.string.track_info_message, artist, album, genre,
                            DateUtils.formatElapsedTime(duration / 1000)))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(Menu.NONE, R.id.download, Menu.NONE, R.string.download);
        menu.add(Menu.NONE, R.id.delete_download, Menu.NONE, R.string.delete_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The list position is also the playlist index, because showPlaylist builds the rows in
        // order.
        final int position = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
        final AudioItem item = Audio203855_PlaylistManager.getCurrentPlaylist().items.get(position);
        // Any item other than download sends DELETE. The item's file URL is the key the cache
        // service works with.
        startService(new Intent(this, AudioCacheService.class)
                .setAction(menuItem.getItemId() == R.id.download
                        ? "com.example.lectureaudio.AudioCache.action.DOWNLOAD"
                        : "com.example.lectureaudio.AudioCache.action.DELETE")
                .putExtra("com.example.lectureaudio.extra.FROM_URI", item.file));
        return true;
    }

    /**
     * Records where the current lecture stands, so that the saved playlist resumes there.
     */
    @Override
    protected void onStop() {
        super.onStop();
        final Playlist playlist = Audio203855_PlaylistManager.getCurrentPlaylist();
        // Skips when no playlist exists yet, or when the manager is already saving or expanding,
        // so that a save doesn't overlap them.
        if (null != playlist && !Audio203855_PlaylistManager.isSavingOrExpanding(this)) {
            if (null != current) {
                // AudioItem has no equals of its own, so indexOf looks for this very object and
                // gives -1 when the playlist no longer holds it.
                playlist.index = playlist.items.indexOf(current);
                playlist.source = currentSource.uri;
                // player is non-null whenever current is, because play sets both. The position is
                // in milliseconds, the unit play later seeks to.
                playlist.position = player.getCurrentPosition();
            }
            startService(new Intent(this, Audio203855_PlaylistManager.class)
                    .setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.SAVE")
                    .putExtra("com.PrivaRa.CeramahKHZainudinMZ.PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        // A load or expand that is still running is cancelled, because its broadcast would arrive
        // after the receiver is gone.
        if (Audio203855_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(this, Audio203855_PlaylistManager.class)
                    .setAction("com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.action.CANCEL"));
        }
        unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // The cache service saves its list when it is destroyed, so that it is kept for the next run.
        stopService(new Intent(this, AudioCacheService.class));
        // Removes a pending timeout and any posted tag answer, so neither runs on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        // A worker still reading tags finds no awaited listener and drops its answer.
        trackInfoListener = null;
        if (null != player) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * Carries the tapped item into the resolver's answer: a ready source goes to play, and an
     * error message is stored for onItemClick to show.
     */
    static final class PlayCallback implements AudioSourceResolver.PlayerCallback {

        final Audio203855 audio;
        final AudioItem item;

        PlayCallback(Audio203855 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onAudioReady(AudioSource audioSource) {
            audio.play(item, audioSource);
        }

        @Override
        public final void onStatusError(String errorMessage, int status) {

            // Only statuses -3 and -1 record the message; every other status is ignored here.
            switch (status) {

                case -3:
                case -1: {

                    audio.errorMessage = errorMessage;

                    break;
                }
            }
        }
    }

    /**
     * Receives the worker's answer on the main thread. It closes the progress dialog, stops the
     * timeout and fills the fields that dialog 2 shows.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        final Audio203855 audio;
        final AudioItem item;

        TrackInfoCallback(Audio203855 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReceived(TrackInfo trackInfo) {

            audio.removeDialog(3);

            audio.cancelTrackInfoTimeout();

            audio.title = item.title;

            // With no track info, artist, album and genre become empty strings, never null.
            if (null != trackInfo) {

                audio.artist = trackInfo.artist;
                audio.album = trackInfo.album;
                audio.genre = trackInfo.genre;
            } else {

                audio.artist = "";
                audio.album = "";
                audio.genre = "";
            }

            audio.subtitle = "";
            // item.duration is still 0 if the player hasn't finished preparing this lecture.
            audio.duration = item.duration;

            // ready is set after the metadata fields and removeTrackInfoDialog, and before
            // dropTrackInfoListener and dialog 2; keep this order.
            audio.removeTrackInfoDialog();

            audio.ready = true;

            audio.dropTrackInfoListener();
            audio.showDialog(2);
        }
    }

    /**
     * Fallback with no track info: fills the same fields as the null case of TrackInfoCallback.
     */
    static final class TrackInfoTimeout implements Runnable {

        final Audio203855 audio;

        final AudioItem item;

        TrackInfoTimeout(Audio203855 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {

            audio.removeDialog(3);

            audio.cancelTrackInfoTimeout();

            // Unlike TrackInfoCallback, dropTrackInfoListener runs here before the fields are filled
            // and before ready is set.
            audio.dropTrackInfoListener();

            audio.title = item.title;
            audio.artist = "";
            audio.album  = "";
            audio.genre = "";
            audio.subtitle = "";
            audio.duration = item.duration;

            audio.removeTrackInfoDialog();

            audio.ready = true;

            audio.showDialog(2);
        }
    }

    /**
     * Failure path: closes dialog 3 and shows a toast; metadata and ready are left untouched.
     */
    static final class TrackInfoFailure implements Runnable {

        /**
         * Run only from readTrackInfo, after the timeout and listener have already been cleared.
         */
        final Audio203855 audio;

        TrackInfoFailure(Audio203855 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {

            audio.removeDialog(3);

            // ready stays false, so the next menu request starts a fresh read.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
