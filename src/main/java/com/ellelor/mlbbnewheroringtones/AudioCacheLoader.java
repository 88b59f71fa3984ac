package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap written by AudioCacheSaver to the app file FILENAME and broadcasts it
 * with LOADED; a file not written yet gives a new, empty map. A file that cannot be read gives
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.ellelor.mlbbnewheroringtones.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra(EXTRA + "FILENAME", fileName);
        try {
            AudioCacheMap map;
            try {
                final DataInputStream in =
                        new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    map = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            reply.setAction("com.ellelor.mlbbnewheroringtones.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra(EXTRA + "AUDIO_CACHE", map);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a state name that is not a CacheState.
            reply.setAction("com.ellelor.mlbbnewheroringtones.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
