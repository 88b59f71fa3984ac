package com.ellelor.mlbbnewheroringtones;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTcast v1 server. The status page is
 * {@code scheme://host[:port]/7.html} built from the stream's URI (its path and query are
 * dropped); its body text is
 * {@code currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * <p>
 * The callback runs on the main thread. On success it gets {@code onMetadataLoaded} with the
 * parsed values. On failure it gets {@code onMetadataError(uri, code)} with the URI given to
 * execute, then {@code onMetadataLoaded(StreamMetadata.empty())} so the screen can still show
 * the track. Codes: {@link #ERROR_NO_STATUS_PAGE} (-1), {@link #ERROR_CONNECTION} (-2) and
 * {@link #ERROR_BAD_STATUS_PAGE} (-3). Screens remember the URI for -1 and -3 (the server has no
 * usable status page) and skip later fetches for it; -2 may pass, so it is retried next time.
 */
public class MetadataFetchTask extends TrackInfoTask {

    /** The URI is not an http(s) URL, or the server answers the status page with an HTTP error. */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or the answer was cut off. */
    public static final int ERROR_CONNECTION = -2;
    /** The page is not a SHOUTcast v1 status line. */
    public static final int ERROR_BAD_STATUS_PAGE = -3;

    /** Receives the stream status, or the failure code. */
    public interface MetadataCallback {
        void onMetadataLoaded(StreamMetadata metadata);

        void onMetadataError(String html, int code);
    }

    private final MetadataCallback callback;
    private String uri;
    private int error;

    public MetadataFetchTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        uri = (String) params[0];
        String body;
        try {
            URL streamUrl = new URL(uri);
            if (!streamUrl.getProtocol().startsWith("http")) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast v1 serves the status page only to browsers, the stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                body = out.toString("UTF-8");
            }
            finally {
                connection.disconnect();
            }
        }
        catch (MalformedURLException e) {
            error = ERROR_NO_STATUS_PAGE;
            return null;
        }
        catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }

        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        if (fields.length < 6) {
            error = ERROR_BAD_STATUS_PAGE;
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            error = ERROR_BAD_STATUS_PAGE;
            return null;
        }
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            callback.onMetadataError(uri, error);
            callback.onMetadataLoaded(StreamMetadata.empty());
        }
        else {
            callback.onMetadataLoaded((StreamMetadata) result);
        }
    }
}
