/*
 * A lecture playlist together with the state needed to resume it, plus two helpers that produce
 * one off the main thread. PlaylistExpander fills a new playlist from parallel arrays and hands it
 * out through build. PlaylistLoader writes a playlist to a stream, or reads one back from an
 * app-private file, and the Playlist(PlaylistLoader, Context) constructor copies what it read.
 * Both helpers accept a cancel from another thread and stop between lectures. After a cancel the
 * playlist is left partly filled, build returns null, and the loader never reaches LOADED.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of lectures and the playback state to resume it from.
 */
public class Playlist {

    String id;
    String title;
    /**
     * The file path or URL last played; "" when nothing has played.
     */
    String source = "";
    /**
     * Playback position in milliseconds within source.
     */
    int position;
    /**
     * Index of the current lecture.
     */
    int index;
    int mode;
    /**
     * Final, so copying code adds into it rather than replacing it.
     */
    final List<AudioItem> items = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Scalar fields are copied and items go into this playlist's own list, but the AudioItem
     * objects are shared with the loader's playlist, so a later change to one item's duration
     * shows in both.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        source = loaded.source;
        position = loaded.position;
        index = loaded.index;
        mode = loaded.mode;
        items.addAll(loaded.items);
    }

    /**
     * Builds a playlist from parallel arrays on the manager's worker thread; cancel() comes from
     * the main thread, so the flag is volatile and checked between entries.
     */
    static class PlaylistExpander {

        /**
         * addTracks moves the state to RETRIEVING and back to EXPANDING, build moves it to
         * EXPANDED, and cancel moves it to CANCELLED.
         */
        enum State { EXPANDING, RETRIEVING, EXPANDED, CANCELLED }

        volatile State state = State.EXPANDING;
        /**
         * These resume values are copied onto the playlist only in build, so set them before
         * calling it.
         */
        String source = "";
        int position;
        int index;
        int mode;
        private final Playlist playlist = new Playlist();
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * The four arrays are parallel: titles, descriptions and trackTypes must be at least as
         * long as files, or the loop throws ArrayIndexOutOfBoundsException. If a cancel arrives
         * after two of three entries, for example, the playlist keeps those two and the state
         * stays CANCELLED. Returns this so build can be chained.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RETRIEVING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Skipped after a cancel, so the CANCELLED state set by cancel() is not overwritten
            // with EXPANDING.
            if (!cancelled) {
                state = State.EXPANDING;
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build() {
            if (cancelled) {
                return null;
            }
            // Each call fills and returns the same Playlist instance.
            playlist.source = source;
            playlist.position = position;
            playlist.index = index;
            playlist.mode = mode;
            state = State.EXPANDED;
            return playlist;
        }

        void cancel() {
            // The flag is set before the state, so the loops that poll cancelled stop even while
            // state is still changing.
            cancelled = true;
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Writes a playlist to, or reads one from, the app-private playlist file. The state is set from
     * the main thread on cancel, so it is volatile.
     */
    static class PlaylistLoader {

        /**
         * A single instance only loads or only writes; write never changes the state, and load
         * ends in LOADED, FAILED or CANCELLED.
         */
        enum State { LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        // Marks a playlist file, so that any other file ends in FAILED.
        private static final int MAGIC = 0x504c5331;

        volatile State state = State.LOADING;
        /**
         * Set by write to the time of writing, or by load to the time stored in the file.
         */
        long savedTimeMillis;
        private final Playlist playlist;

        /**
         * For load: an empty playlist that the file fills in.
         */
        PlaylistLoader() {
            playlist = new Playlist();
        }

        /**
         * For write: wraps the given playlist as is.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A cancel is signalled by setting state to CANCELLED from another thread.
         */
        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Defines the file layout: a marker int, the save time, the header fields, a count, and
         * then five fields per lecture. load reads the same fields in the same order, so any
         * change must be made in both. writeUTF throws NullPointerException on a null string and
         * UTFDataFormatException when the encoded text exceeds 65535 bytes.
         */
        void write(DataOutputStream out) throws IOException {
            savedTimeMillis = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(savedTimeMillis);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.title);
            out.writeUTF(playlist.source);
            out.writeInt(playlist.position);
            out.writeInt(playlist.index);
            out.writeInt(playlist.mode);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                out.writeUTF(item.file);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.trackType);
                out.writeInt(item.duration);
            }
        }

        /**
         * A missing file throws FileNotFoundException; a cancel stops between lectures.
         */
        void load(Context context, String name) throws IOException {
            // openFileInput looks in the app's private files directory. It throws before the try
            // block, so a missing file leaves nothing to close.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
            // Only EOFException is turned into FAILED; any other read error reaches the caller
            // with the state unchanged.
            try {
                // A file that does not start with the marker ends in FAILED at once; the finally
                // block still closes the stream.
                if (in.readInt() != MAGIC) {
                    state = State.FAILED;
                    return;
                }
                savedTimeMillis = in.readLong();
                playlist.id = in.readUTF();
                playlist.title = in.readUTF();
                playlist.source = in.readUTF();
                playlist.position = in.readInt();
                playlist.index = in.readInt();
                playlist.mode = in.readInt();
                // The count comes from the file, so a zero or negative value gives an empty list.
                int count = in.readInt();
                // A cancel is checked before each lecture. The four strings are read in the order
                // write produced them, followed by the duration.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
                    item.duration = in.readInt();
                    playlist.items.add(item);
                }
                // After a cancel the state stays CANCELLED and the list holds only the lectures
                // read so far.
                if (!isCancelled()) {
                    state = State.LOADED;
                }
            } catch (EOFException e) {
                // Shorter than a playlist file: not one of ours, or cut off while being written.
                state = State.FAILED;
            } finally {
                in.close();
            }
        }
    }
}
