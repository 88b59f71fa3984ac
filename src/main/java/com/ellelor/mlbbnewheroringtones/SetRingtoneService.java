/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras and calls setSound, which picks the folder, builds the MediaStore row, opens the asset or
 * URL, writes the copy and then makes that row the default. Any IOException or RuntimeException
 * along that chain becomes the ERROR broadcast.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm: copies its audio to the
 * public Ringtones/Notifications/Alarms folder of external storage, adds the copy to the
 * MediaStore and makes it the default for that sound type. Broadcasts RINGTONE_SET when done,
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // When the type extra is missing, TYPE_RINGTONE is used, and that one value drives the
        // folder, the IS_* flags and which default gets replaced.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // This stays the success action unless setSound throws; a missing track extra, for
        // example, fails with a NullPointerException at item.uri and is reported as ERROR.
        String result = RINGTONE_SET;
        try {
            setSound(item, folder, type);
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = ERROR;
        }
        Intent broadcast = new Intent(result);
        // Because the intent carries this category, a receiver's IntentFilter has to list
        // CATEGORY_DEFAULT to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Only NOTIFICATION and ALARM get their own folders; any other type value, TYPE_ALL
        // included, lands in Ringtones.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        String name = new File(item.uri).getName();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName goes by the extension and returns null for an unknown one.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        InputStream in;
        // Assets are opened under the optional folder, so folder "sounds" and uri "hero.ogg" open
        // "sounds/hero.ogg", while a null or empty folder opens the uri as given.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
        }
        else {
            in = new URL(item.uri).openStream();
        }
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore names the file itself (in the folder given as relative path) and
                // hands out a stream to write it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not add " + name);
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                }
                catch (IOException | RuntimeException e) {
                    // Removes the row just inserted so that a failed copy leaves no entry for a
                    // partial file, then rethrows so the request still ends in ERROR.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
            else {
                // If the folder can't be made, the FileOutputStream below throws
                // FileNotFoundException, which is an IOException and so ends in ERROR.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // The file is complete before its path is put in DATA and the row is added.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not add " + file);
                }
            }
        }
        finally {
            // The source is closed on every path, while copy closes the output.
            in.close();
        }
        // Only reached with a non-null uri, since both branches throw when insert returns null.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** Copies all of {@code in} to {@code out} and closes {@code out}. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until read returns -1, and closes out even when a read or write fails.
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            out.close();
        }
    }
}
