/*
 * Robolectric tests of the Audio203855 launcher screen as a user meets it: expanding the list on
 * first run and reloading it from the saved file afterwards, playing a lecture on tap and resuming
 * it, the no-network toast, downloading from the context menu and playing a cached file, and the
 * track info dialog with its timeout and error paths. ShadowMediaPlayer's create listener records
 * every player so that tests can inspect data sources and positions. The playlist manager's
 * current playlist is static, so setUp clears it to keep one test's playlist from reaching the
 * next.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The launcher screen as a user meets it, with the services it starts run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class LectureScreenTest {

    /**
     * Must match the first lecture's URL in the list; it is the key under which the player and
     * retriever shadows find their media.
     */
    private static final String LECTURE = "http://lectures.example.com/audio/patience.mp3";

    private Application app;
    private ServiceHost host;
    /**
     * Kept in creation order: index 0 is the first player, index 1 the one created after a resume.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        Audio203855_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(60000, 0) gives the lecture a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LECTURE), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private ListView start(ActivityController<Audio203855> controller) throws Exception {
        // The list is the first child of the content view.
        final ListView list = (ListView) ((ViewGroup) controller.setup().get().findViewById(android.R.id.content)).getChildAt(0);
        // The adapter is set once the playlist is ready, so the host keeps running work until it
        // appears.
        host.runUntil(() -> null != list.getAdapter());
        return list;
    }

    private static List<Object> titles(ListView list) {
        final List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is a map whose "title" entry holds the lecture title.
            titles.add(((Map<?, ?>) list.getItemAtPosition(i)).get("title"));
        }
        return titles;
    }

    private ActivityController<Audio203855> play() throws Exception {
        final ActivityController<Audio203855> controller = Robolectric.buildActivity(Audio203855.class);
        // Clicks the first row, then idles the main looper so the player's prepare and start
        // callbacks run.
        shadowOf(start(controller)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void theListIsExpandedOnceThenLoadedFromTheSavedFile() throws Exception {
        // Prefix of the playlist manager's broadcast actions.
        final String broadcast = "com.PrivaRa.CeramahKHZainudinMZ.Audio203855.PlaylistManager.broadcast.";
        final List<Intent> received = host.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_SAVED");
        final ActivityController<Audio203855> first = Robolectric.buildActivity(Audio203855.class);
        final List<Object> lectures = Arrays.asList("On Patience", "On Gratitude", "On Neighbours");
        assertEquals(lectures, titles(start(first)));
        // The first run saves after expanding; destroying the activity saves again, hence the
        // second wait.
        host.await(received, broadcast + "PLAYLIST_SAVED");
        first.pause().stop().destroy();
        host.await(received, broadcast + "PLAYLIST_SAVED");

        // Clearing the current playlist makes the next screen read it back, and PLAYLIST_LOADED
        // shows that it came from the file.
        Audio203855_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(lectures, titles(start(Robolectric.buildActivity(Audio203855.class))));
        host.await(received, broadcast + "PLAYLIST_LOADED");
    }

    @Test
    public void tappingALecturePlaysItsUrlAndResumesWhereItStopped() throws Exception {
        final ActivityController<Audio203855> controller = play();
        assertEquals(DataSource.toDataSource(LECTURE), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
        // The player's 60000 ms duration has been written into the first item.
        assertEquals(60000, Audio203855_PlaylistManager.getCurrentPlaylist().items.get(0).duration);

        // Ten seconds of playback pass. After the pause and resume, tapping the same lecture
        // creates a second player that starts at 10000 ms, the position kept from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.pause().stop().start().resume();
        controller.get().onItemClick(null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10000, players.get(1).getCurrentPosition());
    }

    @Test
    public void withNoNetworkAToastTellsWhy() throws Exception {
        // No active network makes the check fail before any player is created.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        play();
        assertTrue(players.isEmpty());
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadIsSentAndADownloadedLecturePlaysFromItsFile() throws Exception {
        final ListView list = start(Robolectric.buildActivity(Audio203855.class));
        // Long-pressing the first row shows its context menu as an alert dialog; item 0 sends the
        // DOWNLOAD intent checked below.
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.example.lectureaudio.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(LECTURE, download.getStringExtra("com.example.lectureaudio.extra.FROM_URI"));

        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Simulates a finished download: a real empty file is registered as the cached copy, and
        // addMediaInfo lets the player prepare it.
        final File file = new File(app.getFilesDir(), "patience.mp3");
        assertTrue(file.createNewFile());
        cache.setPath(LECTURE, file.getPath());
        cache.setDownloaded(LECTURE, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The player uses the file path rather than the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(0)).getDataSource());
    }

    @Test
    public void trackInfoShowsTheTags() throws Exception {
        // No album tag is set, so the message below shows "Album: " with nothing after it.
        ShadowMediaMetadataRetriever.addMetadata(LECTURE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Speaker");
        ShadowMediaMetadataRetriever.addMetadata(LECTURE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        final Audio203855 lectures = play().get();
        assertTrue(shadowOf(lectures).clickMenuItem(R.id.track_info));
        // A progress dialog shows first; the test waits for the plain AlertDialog that replaces
        // it.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("On Patience", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Duration 01:00 is the 60000 ms set in setUp.
        assertEquals("Artist: A Speaker\nAlbum: \nGenre: Speech\nDuration: 01:00",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Holds every tag read until the test lets it go.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class SlowRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Count of 1: every setDataSource call blocks until the test calls countDown.
         */
        static final CountDownLatch GO = new CountDownLatch(1);

        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            try {
                GO.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then goes on to read the tags.
                Thread.currentThread().interrupt();
            }
            super.setDataSource(uri, headers);
        }
    }

    @Test
    @Config(shadows = SlowRetriever.class)
    public void trackInfoFallsBackToNoTagsAfterTheTimeoutAndIgnoresALateAnswer() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(LECTURE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Speaker");
        final Audio203855 lectures = play().get();
        shadowOf(lectures).clickMenuItem(R.id.track_info);
        // The progress dialog shows immediately while the read is still blocked.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Advancing the main looper by 5 seconds passes the timeout while the read is still
        // blocked, so a fallback dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(fallback instanceof ProgressDialog);

        // Releases the blocked read. The sleep gives the background thread time to answer, and
        // idle runs whatever it posted.
        SlowRetriever.GO.countDown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The late artist is ignored: the field stays "" and the fallback dialog's message keeps
        // all its tags empty.
        assertEquals("", lectures.artist);
        assertEquals("Artist: \nAlbum: \nGenre: \nDuration: 01:00", shadowOf(fallback).getMessage().toString());
    }

    @Test
    public void trackInfoThatCantBeReadEndsInAToast() throws Exception {
        // setDataSource for the lecture throws, so the tags can never be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(LECTURE), new IllegalArgumentException("unreadable"));
        final Audio203855 lectures = play().get();
        shadowOf(lectures).clickMenuItem(R.id.track_info);
        final String unable = app.getString(R.string.unable_to_get_track_info);
        host.runUntil(() -> unable.equals(ShadowToast.getTextOfLatestToast()));
        // The failure ends in the toast alone; no dialog with id 3 was created.
        assertNull(shadowOf(lectures).getDialogById(3));
    }
}
