/*
 * Drives SetRingtoneService under Robolectric by building the start intent a screen would send,
 * running its start command and waiting for the one broadcast it answers with. The asset test sets
 * one bundled track as ringtone, notification and alarm in turn. For each, it checks that the
 * default sound of that type points at a MediaStore row whose file sits in the matching public
 * directory, has the asset's size, carries the item's title and has only that type's flag set. A
 * name with no asset behind it must produce the error action instead.
 */
package com.ellelor.mlbbnewheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Audio307571/playlist_790458_617121_307571";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service with the extras a screen sends and returns the broadcast it answers. */
    private Intent setSound(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        // Robolectric only records the intent passed to startService, so it is read back here and
        // the service is built with exactly those extras.
        Intent started = shadowOf(app).getNextStartedService();
        // Counting earlier broadcasts lets each of the three calls in the asset test find its own
        // new broadcast at index before.
        int before = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildService(SetRingtoneService.class, started).create().startCommand(0, 1);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, running tasks posted to the
        // main looper until a broadcast appears.
        for (int i = 0; i < 1000 && broadcasts.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            broadcasts = shadowOf(app).getBroadcastIntents();
        }
        // Exactly one new broadcast is required, so a service that sends both a result and an
        // error fails here.
        assertEquals(before + 1, broadcasts.size());
        Intent broadcast = broadcasts.get(before);
        assertTrue(broadcast.hasCategory(Intent.CATEGORY_DEFAULT));
        return broadcast;
    }

    @Test
    public void setsAssetAsEachSoundType() throws Exception {
        String name = app.getResources().getStringArray(R.array.Audio307571_track_files)[0];
        AudioItem item = new AudioItem(name, "Tone One", "", AudioItem.TrackType.ASSET);
        InputStream asset = app.getAssets().open(FOLDER + "/" + name);
        // The asset's available byte count is taken as its length and compared with the copied
        // file's length below.
        int assetSize = asset.available();
        asset.close();

        // types, dirs and flags are parallel arrays indexed by t, so their orders must match.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int t = 0; t < types.length; t++) {
            assertEquals("com.ellelor.mlbbnewheroringtones.SetRingtoneService.RINGTONE_SET",
                    setSound(item, types[t]).getAction());

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[t]);
            Cursor row = app.getContentResolver().query(sound, null, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[t]), file.getParentFile());
            assertEquals(assetSize, file.length());
            assertEquals("Tone One", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            for (int f = 0; f < flags.length; f++) {
                // Only the flag of the current type is 1; for t = 1 (notification) the expected
                // values are 0, 1, 0.
                assertEquals(f == t ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
            }
            row.close();
        }
    }

    @Test
    public void missingAssetGivesError() throws Exception {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        assertEquals("com.ellelor.mlbbnewheroringtones.SetRingtoneService.ERROR",
                setSound(item, RingtoneManager.TYPE_RINGTONE).getAction());
    }
}
