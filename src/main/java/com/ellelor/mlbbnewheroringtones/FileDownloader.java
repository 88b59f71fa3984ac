/*
 * Runs download requests one after another on the IntentService worker thread, writing each
 * FROM_URI to TO_PATH and broadcasting only to the app's own package. onStartCommand runs on the
 * main thread while onHandleIntent runs on the worker, so they share currentUri and cancelled
 * under lock. A CANCEL intent sets the flag only while its URI is the one being read, and the copy
 * loop checks the flag before each read. Once the copy ends, one result broadcast follows:
 * DOWNLOADED with AUTOPLAY copied from the request, or CANCELLED or ERROR after the partial file
 * is deleted.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. An answer whose MIME type is in UNACCEPTABLE_MIME_TYPES is
 * refused. The action CANCEL stops the download of its FROM_URI if that one is running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ellelor.mlbbnewheroringtones.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ellelor.mlbbnewheroringtones.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ellelor.mlbbnewheroringtones.extra.";

    private final Object lock = new Object();
    private String currentUri;
    private boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is marked here, since onHandleIntent runs one intent after another; it is queued too,
     * and onHandleIntent skips it, so the service still stops after the last intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            synchronized (lock) {
                // A CANCEL for a URI that is only queued finds no match and is dropped. When that
                // download later starts, onHandleIntent clears the flag, so the download runs in
                // full.
                if (fromUri != null && fromUri.equals(currentUri)) {
                    cancelled = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Resetting cancelled here keeps a cancel aimed at the previous download from stopping
        // this one.
        synchronized (lock) {
            currentUri = fromUri;
            cancelled = false;
        }
        final Intent downloading = newBroadcast("DOWNLOADING", fromUri);
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        sendBroadcast(downloading);

        final File file = new File(toPath);
        String error = null;
        boolean complete = false;
        try {
            final URLConnection connection = new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final ArrayList<String> refused =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            final String contentType = connection.getContentType();
            final InputStream in = connection.getInputStream();
            try {
                // Only the media type is compared, lowercased and without its parameters, so
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg". On a match nothing is
                // written, and the output file is never opened.
                if (contentType != null && refused != null && refused.contains(
                        contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                    error = getString(R.string.unacceptable_mime_type, contentType);
                } else {
                    int count = 0;
                    final OutputStream out = new FileOutputStream(file);
                    try {
                        final byte[] buffer = new byte[8192];
                        // The flag is checked before each read, so a cancel takes effect within
                        // one 8192-byte chunk, or as soon as a blocked read returns.
                        while (!isCancelled() && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                    // count is -1 only when the stream reached its end. An empty body returns -1
                    // on the first read and counts as complete. A cancel leaves count at the last
                    // chunk size, or at 0 if it came before any read, so that download is not
                    // complete.
                    complete = count == -1;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            error = e.toString();
        }
        // Cleared so that a CANCEL for this URI that arrives after the copy has ended is ignored.
        synchronized (lock) {
            currentUri = null;
        }

        final Intent result;
        if (complete) {
            result = newBroadcast("DOWNLOADED", fromUri);
            result.putExtra(EXTRA + "TO_PATH", toPath);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        } else {
            // A partial file must not be taken for a downloaded one.
            file.delete();
            // No error and not complete means the loop stopped because the cancel flag was set.
            if (error == null) {
                result = newBroadcast("CANCELLED", fromUri);
            } else {
                result = newBroadcast("ERROR", fromUri);
                result.putExtra(EXTRA + "ERROR_MESSAGE", error);
            }
        }
        sendBroadcast(result);
    }

    /** AudioCacheService registers its receiver as not exported, so the broadcast stays in the app. */
    private Intent newBroadcast(String name, String fromUri) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }
}
