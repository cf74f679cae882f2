package com.PrivaRa.CeramahKHZainudinMZ;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.PrivaRa.CeramahKHZainudinMZ.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * A cache of audio files and their status.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Empty until a load finishes. onDestroy saves back to this name.
     */
    String loadedFileName = "";
    /**
     * A load waiting for the current save to finish. It is cleared once that load starts.
     */
    String queuedLoadName = "";
    AudioCacheManager cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private AudioCacheManager.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean loading;
    private String pendingLoadName;
    private boolean saving;
    private String pendingSaveName;

    @Override
    public void onCreate() {

        // The field initializer already creates a map. This replaces it only when it is null or
        // the shared EMPTY instance, so status listeners never attach to EMPTY.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change is broadcast as STATUS_CHANGE and is also forwarded to the listener
        // registered through setStatusListener, if there is one.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheStatus status) {
                broadcastStatus(fileName, status);
                if(null != listener) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        if(this.downloaderReceiver== null) {
            final IntentFilter actionFilter = new IntentFilter("com.example.lectureaudio.FileDownloader.broadcast.DOWNLOADED");
            actionFilter.addAction("com.example.lectureaudio.FileDownloader.broadcast.DOWNLOADING");
            actionFilter.addAction("com.example.lectureaudio.FileDownloader.broadcast.CANCELLED");
            actionFilter.addAction("com.example.lectureaudio.FileDownloader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(null != this.downloaderReceiver) {
                registerAppReceiver(this.downloaderReceiver, actionFilter);
            }
        }

        if(this.saverReceiver== null) {
            final IntentFilter actionFilter = new IntentFilter("com.example.lectureaudio.AudioCacheSaver.broadcast.SAVED");
            actionFilter.addAction("com.example.lectureaudio.AudioCacheSaver.broadcast.CANCELLED");
            actionFilter.addAction("com.example.lectureaudio.AudioCacheSaver.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(null != this.saverReceiver) {
                registerAppReceiver(this.saverReceiver, actionFilter);
                // The pending state is reset only when the receiver is first registered, so
                // replies from earlier runs don't match a stale name.
                this.saving = false;
                this.pendingSaveName = "";
            }
        }

        if(this.loaderReceiver== null) {
            final IntentFilter actionFilter = new IntentFilter("com.example.lectureaudio.AudioCacheLoader.broadcast.LOADED");
            actionFilter.addAction("com.example.lectureaudio.AudioCacheLoader.broadcast.CANCELLED");
            actionFilter.addAction("com.example.lectureaudio.AudioCacheLoader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != this.loaderReceiver) {
                registerAppReceiver(this.loaderReceiver, actionFilter);
                this.loading = false;
                this.pendingLoadName= "";
            }
        }


    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // On TIRAMISU and later an export flag is passed. RECEIVER_NOT_EXPORTED limits these
        // receivers to broadcasts sent from inside this app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches the requested action.
     * @param intent NOT NULL. Must have an action of START, SAVE_CACHE,
     *               LOAD_CACHE, SET_ITEM, DOWNLOAD or DELETE.
     * @param flags not used.
     * @param startId not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must be non-null, or this call throws. START and SET_ITEM are accepted but do
        // nothing, and unknown actions are ignored.
        final String action = intent.getAction();
        if(action.equals("com.example.lectureaudio.AudioCache.action.START")) {

        } else if(action.equals("com.example.lectureaudio.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
            if(null == fileName || fileName.length() == 0) {
                // An absent or empty FILENAME extra falls back to this default cache file, so save
                // and load use the same file when no name is given.
                fileName = "com.example.lectureaudio_cache.dat";
            }
            saveCache(fileName);
        } else if(action.equals("com.example.lectureaudio.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
            if(null == fileName || fileName.length() == 0) {
                fileName = "com.example.lectureaudio_cache.dat";
            }
            loadCache(fileName);
        } else if(action.equals("com.example.lectureaudio.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.example.lectureaudio.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.example.lectureaudio.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.lectureaudio.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.lectureaudio.extra.AUTOPLAY", false));
        } else if(action.equals("com.example.lectureaudio.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.example.lectureaudio.extra.FROM_URI"));
        }
        // With START_NOT_STICKY the system doesn't restart the service with a null intent, so the
        // non-null intent rule above holds.
        return START_NOT_STICKY;
    }

    /**
     * Creates an AudioCacheSaver to persistently store the cache values
     * into a `fileName`. If a save of the same file is already pending, then nothing happens.
     * @param fileName NOT NULL and NOT EMPTY file name for persistently storing values.
     */
    final void saveCache(final String fileName) {
        if(fileName != null && fileName.length() > 0 && this.cache != null) {
            // A second request for a file name that is already being saved is dropped.
            // pendingSaveName is cleared only by a SAVED, CANCELLED or ERROR reply that carries
            // the same name, so until then that name can't be saved again.
            if(fileName.equals(this.pendingSaveName)) {
                // nothing to do
            } else {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast requires the cache to be an AudioCacheMap. Every assignment in this
                // class uses that type.
                intent.putExtra("com.example.lectureaudio.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.example.lectureaudio.extra.FILENAME", fileName);
                this.saving = true;
                this.pendingSaveName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * Creates an AudioCacheLoader to populate the cache with items stored in `fileName`.
     * If a load of the same file is already pending, then nothing happens. If a save of the same
     * file is pending, the load is queued and started by the save's reply.
     * @param fileName NOT NULL and NOT EMPTY file name containing values for the cache.
     */
    final void loadCache(final String fileName) {
        if(fileName != null && fileName.length() > 0 && this.cache != null) {
            if (fileName.equals(this.pendingLoadName)) {
                // nothing to do
            } else if(fileName.equals(this.pendingSaveName)) {
                // Reading the file while it is written would load old or partial data.
                this.queuedLoadName = fileName;
            } else {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.lectureaudio.extra.FILENAME", fileName);
                this.loading = true;
                this.pendingLoadName = fileName;
                startService(intent);
                // A load that was waiting for a save is removed from the queue once it starts.
                // That way the save receiver doesn't start it a second time.
                if(fileName.equals(this.queuedLoadName)) {
                    this.queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Executes the FileDownloader operation to download a file. The file is saved
     * at the mapped location in the map.
     * @param uri NOT NULL or EMPTY file uri to download.
     * @param overwrite if true then the file is downloaded even if it is already cached.
     * @return true if the file was already cached or a download was started.
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoplay) {
        if(null != this.cache && null != uri && uri.length() > 0) {
            // With overwrite set, the cached check is skipped and the file is always downloaded
            // again. A cached entry whose file no longer exists also falls through to a new
            // download.
            if(!overwrite && this.cache.isCached(uri)) {
                final String localFilePath = this.cache.getFilePath(uri);
                File file = new File(localFilePath);
                if(file.exists()) {
                    this.cache.setStatus(uri, CacheStatus.READY);
                    // Broadcast that the file is already in the cache.
                    final Intent intent = new Intent();
                    intent.setAction("com.example.lectureaudio.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.lectureaudio.extra.FROM_URI", uri);
                    intent.putExtra("com.example.lectureaudio.extra.TO_PATH", localFilePath);
                    intent.putExtra("com.example.lectureaudio.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }
            // file has not been downloaded or it doesn't locally exist
            if(NetworkChecker.isAvailable()) {
                // Setting QUEUED fires the status listener, which broadcasts STATUS_CHANGE before
                // the download service is started.
                this.cache.setStatus(uri, CacheStatus.QUEUED);
                //--------------------------------------------------------
                // create an intent to download the file and put it in the queue
                // set up the file's path
                new File(this.cache.getCacheDirectory()).mkdirs();
                String localFilePath = this.cache.createFilePath(uri);
                cache.setPath(uri, localFilePath);

                //----------------------------
                // start the download
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.lectureaudio.extra.FROM_URI", uri);
                // The path is read back from the cache, so the downloader writes to whatever
                // setPath just stored.
                intent.putExtra("com.example.lectureaudio.extra.TO_PATH", this.cache.getFilePath(uri));
                intent.putExtra("com.example.lectureaudio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.lectureaudio.extra.AUTOPLAY", autoplay);
                // The downloader always receives OVERWRITE false, whatever value was passed to
                // this method.
                intent.putExtra("com.example.lectureaudio.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.lectureaudio.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                this.startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Runs a FileDeleteTask to delete the cached file of `uri`.
     * @param uri NOT NULL or EMPTY file uri to delete.
     * @return true if the operation was started or false if it wasn't.
     */
    public final boolean delete(final String uri) {
        boolean isStarted = true;
        if(null != this.cache && null != uri && uri.length() > 0) {
            // Deletion is only attempted when the network is available and the uri is cached. In
            // every other case the method returns false.
            if(NetworkChecker.isAvailable() && this.cache.isCached(uri)) {
                final String localFilePath = this.cache.getFilePath(uri);
                // A null or empty stored path still returns true, but nothing is deleted and
                // nothing is broadcast.
                if (null != localFilePath && localFilePath.length() > 0) {
                    if(new File(localFilePath).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean wasDeleted) {
                                // On success the entry stays in the cache but is marked not
                                // downloaded with status READY. On failure the cache is left as it
                                // was and only an ERROR broadcast goes out.
                                if(wasDeleted) {
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheStatus.READY);
                                    final Intent broadcast = new Intent();
                                    broadcast.setAction("com.example.lectureaudio.AudioCache.broadcast.DELETED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.example.lectureaudio.extra.FROM_URI", uri);
                                    broadcast.putExtra("com.example.lectureaudio.extra.TO_PATH", localFilePath);
                                    sendBroadcast(broadcast);
                                } else {
                                    final String errorMessage = getString(R.string.unable_to_delete_file, localFilePath);
                                    final Intent broadcast = new Intent();
                                    broadcast.setAction("com.example.lectureaudio.AudioCache.broadcast.ERROR");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.example.lectureaudio.extra.ERROR_MESSAGE", errorMessage);
                                    broadcast.putExtra("com.example.lectureaudio.extra.FILE", uri);
                                    sendBroadcast(broadcast);
                                }
                            }
                        }).execute(localFilePath);
                    } else {
                        // If the file is already gone, the entry is marked as not downloaded
                        // straight away. No DELETED broadcast is sent.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheStatus.READY);
                    }
                }
            } else {
                isStarted = false;
            }
        } else {
            isStarted = false;
        }
        return isStarted;
    }

    @Override
    public final String getCacheDirectory() {
        // Returns an empty directory once the cache has been released in onDestroy.
        return null != this.cache ? this.cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(final String fileName) {
        // Returns CacheItem.empty() instead of null when there is no cache.
        return null != this.cache ? this.cache.getItem(fileName) : CacheItem.empty();
    }

    /**
     * Checks to see if the cache has a reference to this file; however, it may not have
     * been downloaded.
     * @param fileName NOT NULL or EMPTY file name to search for as a key in the cache.
     * @return there is a mapping with a file named `fileName`.
     */
    @Override
    public final boolean contains(final String fileName) {
        return null != this.cache ? this.cache.contains(fileName) : false;
    }

    /**
     * Checks to see if the cache has a copy of this file. The file may or may not exist.
     * @param fileName NOT NULL or EMPTY file name to search for as a key in the cache.
     * @return true if the file is cached.
     */
    @Override
    public final boolean isCached(final String fileName) {
        return null != this.cache ? this.cache.isCached(fileName) : false;
    }

    @Override
    public final void setDownloaded (final String fileName, final boolean isDownloaded) {
        if(null != this.cache) {
            this.cache.setDownloaded(fileName, isDownloaded);
        }
    }

    @Override
    public final void setProgress (final String fileName, final int percentage) {
        if(null != this.cache) {
            this.cache.setProgress(fileName, percentage);
        }
    }

    /**
     * If there is no cache then NONE is returned.
     * @param fileName NOT NULL and NOT EMPTY file name to get the status.
     * @return the current cache status of the file.
     */
    @Override
    public final CacheStatus getStatus(final String fileName) {
        return null != this.cache ? this.cache.getStatus(fileName) : CacheStatus.NONE;
    }

    @Override
    public final void setStatus (final String fileName, final CacheStatus status) {
        if(null != this.cache) {
            this.cache.setStatus(fileName, status);
        }
    }

    /**
     * Sets the status together with the percentage of completion.
     * @param fileName for the status.
     * @param percentage for the progress of the download.
     * @param status to set.
     */
    @Override
    public final void setStatusWithProgress (final String fileName, final int percentage, final CacheStatus status) {
        if(null != this.cache) {
            this.cache.setStatusWithProgress(fileName, percentage, status);
        }
    }

    @Override
    public final void setPath(final String fileName, final String filePath) {
        if(null != this.cache) {
            this.cache.setPath(fileName, filePath);
        }
    }

    /**
     *
     * @param fileName NOT NULL and NOT EMPTY file name to put in the path.
     * @return the path for the `fileName`
     */
    @Override
    public final String getFilePath(final String fileName) {
        return null != this.cache ? this.cache.getFilePath(fileName) : "";
    }

    /**
     * Gets the file name the cache uses for `uri`.
     * @param uri NOT NULL and NOT EMPTY.
     * @return the file name.
     */
    @Override
    public final String getFileName (final String uri) {
        return null != this.cache ? this.cache.getFileName(uri) : "";
    }

    /**
     * Creates the local path for the file in the cache.
     * @return the path where the file goes in the cache.
     */
    @Override
    public final String createFilePath(final String fileName) {
        return null != this.cache ? this.cache.createFilePath(fileName) : "";
    }

    @Override
    public final void setStatusListener(final StatusListener statusListener) {
        this.listener = statusListener;
    }

    @Override
    public void onDestroy() {
        if(null != this.downloaderReceiver) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(null != this.saverReceiver) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.pendingSaveName = "";
        }

        if(null != this.loaderReceiver) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.pendingLoadName = "";
        }

        // This runs after the saver receiver is unregistered and pendingSaveName is cleared. The
        // duplicate check in saveCache therefore can't skip it, and its SAVED reply is never
        // handled by this instance. With an empty loadedFileName, saveCache returns without
        // starting anything.
        saveCache(loadedFileName);

        if(this.cache != null) {
            this.cache.setStatusListener(null);
        }
        // Every accessor checks for a null cache and returns a default such as "", false, NONE or
        // CacheItem.empty(). Calls made after destruction therefore don't throw.
        this.cache = null;
    }

    /**
     * See LocalBinder class.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    /**
     * Returns true so that onRebind is called with the intent used to rebind the service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means that a later bind calls onRebind instead of onBind.
        return true;
    }

    //****************************************************
    // Broadcast messages
    //****************************************************

    final void broadcastStatus(final String fileName, final CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lectureaudio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so receivers have to convert it back
        // with CacheStatus.valueOf.
        intent.putExtra("com.example.lectureaudio.extra.STATUS", status.name());
        intent.putExtra("com.example.lectureaudio.extra.FILE", fileName);
        this.sendBroadcast(intent);

    }

    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lectureaudio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lectureaudio.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.lectureaudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Errors with no specific file carry an empty FILE extra rather than leaving it out, so
        // receivers can read it without a null check.
        intent.putExtra("com.example.lectureaudio.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------
    //region Broadcast Receivers
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.example.lectureaudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
                // Replies for any name other than the pending save are ignored and leave the
                // pending state unchanged.
                if(null != fileName && fileName.equals(pendingSaveName)) { // broadcast SAVED
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.lectureaudio.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.lectureaudio.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);

                    saving = false;
                    pendingSaveName = "";

                    // A load queued behind a save runs only after the save reply arrives, whether
                    // it succeeded, was cancelled or failed. The queue is cleared even when
                    // loadCache skipped the load because the same name was already loading.
                    if(null != queuedLoadName && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if("com.example.lectureaudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
                if(null != fileName && fileName.equals(pendingSaveName)) { // broadcast CANCELLED
                    broadcastCancelled(fileName);
                    saving = false;
                    pendingSaveName = "";

                    if(null != queuedLoadName && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if("com.example.lectureaudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
                if(null != fileName && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";

                    if(null != queuedLoadName && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Updates the cache status from FileDownloader broadcasts and broadcasts the result.
         * @param context Context in which the receiver is running; context may be used.
         * @param intent NOT NULL. The action can be DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
         *               The FROM_URI extra holds the uri that was downloading.
         *               The TO_PATH extra holds the file path of the downloaded file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if("com.example.lectureaudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // BROADCAST DOWNLOADING
                String uri = intent.getStringExtra("com.example.lectureaudio.extra.FROM_URI");
                // Broadcasts for uris the cache doesn't contain are ignored, so downloads started
                // by other callers don't add entries here.
                if(null != uri && uri.length() > 0 && cache.contains(uri)) {
                    String filePath = intent.getStringExtra("com.example.lectureaudio.extra.TO_PATH");
                    cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.lectureaudio.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.lectureaudio.extra.FROM_URI", uri);
                    broadcast.putExtra("com.example.lectureaudio.extra.TO_PATH", filePath);
                    sendBroadcast(broadcast);
                }
            }

            // This is a separate if, not part of the chain above. Because the actions are
            // distinct, at most one branch still runs for each intent.
            if("com.example.lectureaudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) { // BROADCAST DOWNLOADED
                String uri = intent.getStringExtra("com.example.lectureaudio.extra.FROM_URI");
                if(null != uri && uri.length() > 0 && cache.contains(uri)) {
                    String filePath = intent.getStringExtra("com.example.lectureaudio.extra.TO_PATH");
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheStatus.DOWNLOADED);
                    boolean shouldPlay = intent.getBooleanExtra("com.example.lectureaudio.extra.AUTOPLAY", false);

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.lectureaudio.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.lectureaudio.extra.FROM_URI", uri);
                    broadcast.putExtra("com.example.lectureaudio.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.example.lectureaudio.extra.AUTOPLAY", shouldPlay);
                    sendBroadcast(broadcast);
                }
            } else if("com.example.lectureaudio.FileDownloader.broadcast.CANCELLED".equals(action)) { // BROADCAST CANCELLED
                String uri = intent.getStringExtra("com.example.lectureaudio.extra.FROM_URI");
                if(null != uri && uri.length() > 0 && cache.contains(uri)) {
                    // No CANCELLED broadcast is sent for downloads. Listeners only learn of it
                    // through the STATUS_CHANGE that this status change triggers.
                    cache.setStatus(uri, CacheStatus.CANCELLED);
                }
            } else if("com.example.lectureaudio.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.lectureaudio.extra.FROM_URI");
                if(null != uri && uri.length() > 0 && cache.contains(uri)) {
                    cache.setStatus(uri, CacheStatus.ERROR);
                    // BROADCAST ERROR
                    String errorMessage = intent.getStringExtra("com.example.lectureaudio.extra.ERROR_MESSAGE");
                    if(null != errorMessage && errorMessage.length() > 0) { // broadcast the error message from the downloader
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.example.lectureaudio.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.lectureaudio.extra.FILE", uri);
                        broadcast.putExtra("com.example.lectureaudio.extra.ERROR_MESSAGE", errorMessage);
                        sendBroadcast(broadcast);
                    } else { // broadcast error without details
                        broadcastError();
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.example.lectureaudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
                // Only a reply for the pending load name is applied. Replies for other files, or a
                // null name, leave the cache untouched.
                if(null != fileName && fileName.equals(pendingLoadName)) { // broadcast LOADED

                    // Remembered so that onDestroy writes the cache back to the same file it was
                    // loaded from. Until a load succeeds this stays empty, and the save in
                    // onDestroy then does nothing.
                    loadedFileName = fileName; // save the file name for saving
                    // The loader sends back a new map, so this replaces the whole cache rather
                    // than merging into it. Items the old map held are gone unless the loaded file
                    // had them too. The new instance has no status listener, which is why one is
                    // attached just below.
                    cache = intent.getParcelableExtra("com.example.lectureaudio.extra.AUDIO_CACHE");

                    if(fileName.equals(queuedLoadName)) {
                        queuedLoadName = "";
                    }

                    // The listener has to be attached again here, because the loaded map replaced
                    // the instance that onCreate configured.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fileName, CacheStatus status) {
                            broadcastStatus(fileName, status);
                            if(null != listener) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.lectureaudio.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.lectureaudio.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);

                    loading = false;
                    pendingLoadName = "";

                }
            } else if("com.example.lectureaudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
                if(null != fileName && fileName.equals(pendingLoadName)) { // broadcast CANCELLED
                    broadcastCancelled(fileName);
                    loading = false;
                    pendingLoadName = "";

                }
            } else if("com.example.lectureaudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lectureaudio.extra.FILENAME");
                if(null != fileName && fileName.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    //endregion
}
