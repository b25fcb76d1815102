/*
 * Streams one HTTP response to a file on IntentService's worker thread, one request at a time.
 * Each stage is reported by a local broadcast carrying the request's extras, so receivers can tell
 * downloads apart. Any IOException, including HTTP errors and refused content types, deletes the
 * partial file and sends ERROR instead of DOWNLOADED.
 */
package com.tormerex.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of
 * TOTAL_BYTES) and DOWNLOADED, or ERROR with an ERROR_MESSAGE, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_BASE = "com.tormerex.app.FileDownloader.broadcast.";

    private static final String EXTRA_BASE = "com.tormerex.app.extra.";

    // Least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_BASE + "TO_PATH"));
        // DOWNLOADING goes out before the connection opens, so it is sent even for requests that
        // later fail.
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_BASE + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_BASE + "ACCEPT_HEADER"));
            // getResponseCode sends the request; 4xx and 5xx codes become IOExceptions carrying
            // the code and message, for example HTTP 404 Not Found.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // This is a prefix match, so an entry of text/html also rejects a response of
                    // text/html; charset=UTF-8.
                    if (type.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            // getContentLength returns -1 when the server sends no length, and that -1 is then
            // broadcast as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting from 0 makes the first chunk broadcast at once, because uptime since boot
            // is far beyond 500 ms; each later broadcast waits at least PROGRESS_INTERVAL_MILLIS.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = SystemClock.uptimeMillis();
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // Sent after the loop so that the final byte count always reaches receivers, even when
            // the last chunk fell inside the interval.
            broadcastProgress(intent, done, total);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            file.delete();
            Intent error = new Intent(BROADCAST_BASE + "ERROR");
            error.putExtras(intent);
            // The message may be null for an exception that has none.
            error.putExtra(EXTRA_BASE + "ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            // Runs on success and on failure; connection stays null if the URL could not be
            // opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent progress = new Intent(BROADCAST_BASE + "PROGRESS");
        progress.putExtras(request);
        progress.putExtra(EXTRA_BASE + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA_BASE + "TOTAL_BYTES", total);
        send(progress);
    }

    private void broadcast(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST_BASE + name);
        broadcast.putExtras(request);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // sendBroadcast returns at once, and LocalBroadcastManager delivers the broadcast later on
        // the main thread, never on this worker thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
