/*
 * Downloads one URI per intent to a file path on the IntentService worker thread, reporting
 * progress by broadcast. onHandleIntent first sends DOWNLOADING, then reuses the same intent for
 * exactly one final broadcast: DOWNLOADED (with AUTOPLAY echoed back), CANCELLED, or ERROR.
 * onDestroy runs on the main thread and sets the destroyed flag, which the copy loop checks
 * between buffers; that is how stopping the service cuts a download short.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH. Broadcasts DOWNLOADING, then DOWNLOADED, ERROR with an
 * ERROR_MESSAGE, or CANCELLED when destroyed mid-download; a download that doesn't finish leaves
 * no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker's copy loop; volatile so the
     * worker sees the change without locking.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uri = intent.getStringExtra("com.example.lectureaudio.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.example.lectureaudio.extra.TO_PATH"));
        final Intent broadcast = new Intent("com.example.lectureaudio.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lectureaudio.extra.FROM_URI", uri);
        broadcast.putExtra("com.example.lectureaudio.extra.TO_PATH", file.getPath());
        // The final broadcast reuses this object with a new action and extras, so the DOWNLOADING
        // message goes out as its own copy.
        sendBroadcast(new Intent(broadcast));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.lectureaudio.extra.ACCEPT_HEADER"));
            // getResponseCode performs the request, so any 4xx or 5xx status becomes an
            // IOException and ends in the ERROR branch; a 404, for example, gives a message
            // starting "HTTP 404".
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            // The check ignores type parameters: "text/html; charset=utf-8" is split at ';' and
            // trimmed to "text/html" before the lookup. A missing Content-Type or a missing list
            // skips the check.
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.lectureaudio.extra.UNACCEPTABLE_MIME_TYPES");
            // An error page served as text/html is not audio, whatever the status says.
            if (null != contentType && null != unacceptable && unacceptable.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // FileOutputStream truncates any existing file. Try-with-resources closes both streams
            // before the destroyed check, so the delete below acts on a closed file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // destroyed is tested before every read, so a stop takes effect within one
                // 8192-byte buffer, and the loop also ends at end of stream.
                for (int count; !destroyed && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // If destroyed is set by this point, the file is removed and CANCELLED is sent, even
            // when the last read had already reached end of stream.
            if (destroyed) {
                file.delete();
                broadcast.setAction("com.example.lectureaudio.FileDownloader.broadcast.CANCELLED");
            } else {
                broadcast.setAction("com.example.lectureaudio.FileDownloader.broadcast.DOWNLOADED");
                // The caller's AUTOPLAY choice, defaulting to false, is passed through so the
                // receiver of DOWNLOADED can act on it.
                broadcast.putExtra("com.example.lectureaudio.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.example.lectureaudio.extra.AUTOPLAY", false));
            }
        } catch (IOException e) {
            // Runs for every IOException, including those thrown before the file was opened, so no
            // partial or stale file stays at TO_PATH.
            file.delete();
            broadcast.setAction("com.example.lectureaudio.FileDownloader.broadcast.ERROR");
            broadcast.putExtra("com.example.lectureaudio.extra.ERROR_MESSAGE", e.toString());
        } finally {
            if (null != connection) {
                // Runs after success, cancel and error alike.
                connection.disconnect();
            }
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // The flag is raised before the superclass tears down, so a copy loop still running sees
        // it on its next pass.
        destroyed = true;
        super.onDestroy();
    }
}
