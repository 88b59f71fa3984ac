/*
 * Persists an AudioCacheMap received as a Parcelable extra into a private app file, then
 * broadcasts SAVED or ERROR, with the file name, to this app's package.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE to the app file FILENAME and broadcasts SAVED, or ERROR
 * when it cannot.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.ellelor.mlbbnewheroringtones.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        try {
            final DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                map.writeTo(out);
            } finally {
                // Closing flushes the buffered bytes, so an IOException at this point also makes
                // the result ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result word is appended to the action, giving ...broadcast.SAVED or
        // ...broadcast.ERROR.
        final Intent reply = new Intent("com.ellelor.mlbbnewheroringtones.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        // The file name is echoed so receivers can tell which save finished.
        reply.putExtra(EXTRA + "FILENAME", fileName);
        sendBroadcast(reply);
    }
}
