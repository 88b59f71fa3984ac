package com.ellelor.mlbbnewheroringtones;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file, given as its URL string: the file is downloaded
 * (HTTP GET) to a temporary file, read like an asset, then deleted. The callback gets null when
 * the file has no tags or cannot be fetched.
 */
public class RemoteTrackInfoTask extends TrackInfoTask {

    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        File file = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) params[0]).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                file = File.createTempFile("trackinfo", null);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                        out.write(buffer, 0, n);
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
            }
            finally {
                connection.disconnect();
            }
            FileInputStream in = new FileInputStream(file);
            try {
                return readTags(in.getFD(), 0, file.length());
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
