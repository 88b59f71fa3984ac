/*
 * Runs the same checks against each of the thirty-two numbered playlist manager services. Each
 * manager class is loaded by name, and its static playlist setter, getter and status reader are
 * found by signature through reflection. Requests go straight to onHandleIntent on the test
 * thread. Each request returns the broadcasts the shadow application recorded during it. Tests
 * cover expand then save, save and load round trips, why a load found nothing, and error and
 * cancellation reports, reading the persisted status back through the status method each time.
 */
package com.ellelor.mlbbnewheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives each playlist manager with the intents the screens send and checks its broadcasts, the
 * playlist file and the persisted status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.ellelor.mlbbnewheroringtones.";
    /**
     * Prefix of every extra key and of the STATUS extra the managers broadcast.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> numbers = new ArrayList<Object[]>();
        for (String n : ("549 553 554 558 564 565 566 567 568 569 571 573 574 575 576 577 578 579 580 581 "
                + "582 583 584 585 586 587 588 589 590 591 592 593").split(" ")) {
            // Each suffix joined to 307 becomes one parameter row and one run of every test.
            numbers.add(new Object[] {"307" + n});
        }
        return numbers;
    }

    private final String number;
    private final String fileName;
    private Application app;
    private IntentService manager;
    private Method setter, getter, status;

    public PlaylistManagerTest(String number) {
        this.number = number;
        this.fileName = "Audio" + number + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(
                P + "Audio" + number + "_PlaylistManager");
        // create() runs onCreate so the service is ready before onHandleIntent is called directly.
        manager = Robolectric.buildService(type).create().get();
        // Methods are matched by signature, not name: a static method taking a Playlist is the
        // setter, a static no-argument method returning Playlist is the getter, and a static
        // method taking ContextWrapper and returning PlaylistStatus is the status reader.
        for (Method m : type.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (!Modifier.isStatic(m.getModifiers())) {
                continue;
            } else if (params.length == 1 && params[0] == Playlist.class) {
                setter = m;
            } else if (params.length == 0 && m.getReturnType() == Playlist.class) {
                getter = m;
            } else if (params.length == 1 && params[0] == ContextWrapper.class
                    && m.getReturnType() == PlaylistStatus.class) {
                status = m;
            }
        }
        // Lets the matched methods be invoked even when they are not public.
        setter.setAccessible(true);
        getter.setAccessible(true);
        status.setAccessible(true);
    }

    /** What a screen hands over before EXPAND: a template with its id and modes, no tracks. */
    private Playlist template() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = "Audio" + number + "/playlist_790458_617121_" + number;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "Audio" + number;
        return builder.build();
    }

    private int array(String kind) throws Exception {
        // Looks up the R.array field by its name at run time; for example, number 307553 with kind
        // files gives Audio307553_track_files.
        String screen = number.equals("307588") ? "307549" : number; // 588 has no screen
        return R.array.class.getField("Audio" + screen + "_track_" + kind).getInt(null);
    }

    /** Runs one request on the manager as its worker thread would; returns the broadcasts sent. */
    private List<Intent> send(String action, Object... extras) throws Exception {
        Intent intent = new Intent(P + "Audio" + number + ".PlaylistManager.action." + action);
        // Extras come as key and value pairs; each key gets the extra prefix.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            // Each type goes to its own putExtra overload so the manager reads it with the
            // matching getter: Long for the max age, Integer for resource ids, Boolean for the
            // save flag. Any other value is cast to String.
            if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        // The shadow list holds every broadcast since the test began, so its size is taken first
        // to return only this request's broadcasts.
        int before = shadowOf(app).getBroadcastIntents().size();
        // onHandleIntent is protected in IntentService; calling the base declaration reflectively
        // still dispatches to the manager's override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Copied so broadcasts from later requests do not show through the returned view.
        return new ArrayList<Intent>(sent.subList(before, sent.size()));
    }

    private void assertBroadcast(Intent intent, String name, String statusName) {
        assertEquals(P + "Audio" + number + ".PlaylistManager.broadcast." + name, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
        // A null status name skips the STATUS extra check.
        if (statusName != null) {
            assertEquals(statusName, intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * The titles array is a parameter so a test can pass a foreign array in its place.
     */
    private List<Intent> expand(int titles) throws Exception {
        return send("EXPAND", "FILES_RES_ID", array("files"), "TITLES_RES_ID", titles,
                "DESCRIPTIONS_RES_ID", array("descriptions"), "TRACK_TYPES_RES_ID", array("types"),
                "FILENAME", fileName, "SAVE_AFTER_EXPANDING", true);
    }

    private Object status() throws Exception {
        // Static method, hence the null receiver.
        return status.invoke(null, app);
    }

    @Test
    public void expandsSavesAndLoads() throws Exception {
        Playlist template = template();
        // The template goes into the manager's static playlist before EXPAND, as a screen hands it
        // over.
        setter.invoke(null, template);
        List<Intent> sent = expand(array("titles"));
        // With SAVE_AFTER_EXPANDING set, one EXPAND yields two broadcasts: expanded, then saved.
        assertEquals(2, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals(template.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(sent.get(1), "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = (Playlist) getter.invoke(null);
        // The expanded playlist's folder is the template id.
        assertEquals(template.id, expanded.folder);
        assertEquals("tone_2.wav", expanded.getUri(1));

        // The screen changes its list and saves it; a later load within the max age gives it back.
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(1);
        assertBroadcast(send("SAVE", "FILENAME", fileName).get(0), "PLAYLIST_SAVED", null);
        assertTrue(new File(app.getFilesDir(), fileName).isFile());
        // Cleared so the playlist read after LOAD can only come from the file.
        setter.invoke(null, (Playlist) null);
        // The max age is one day in milliseconds; a file saved moments ago is FRESH.
        sent = send("LOAD", "FILENAME", fileName, "MAX_AGE_MILLISECS", 86400000L);
        assertBroadcast(sent.get(0), "PLAYLIST_LOADED", null);
        assertEquals(fileName, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = (Playlist) getter.invoke(null);
        // A new object with equal content; the repeat mode and current index changed before saving
        // survive the round trip.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Tone Two", loaded.getCurrentItem().title);
    }

    @Test
    public void reportsWhyNothingWasLoaded() throws Exception {
        // Nothing has been saved in this test yet, so the load reports NOT_FOUND.
        assertBroadcast(send("LOAD", "FILENAME", fileName).get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(template());
        saver.save(app, fileName);
        File file = new File(app.getFilesDir(), fileName);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp two days back, past the one-day max age, so the next load
        // reports STALE.
        json.put("timestamp", saver.timestamp - 2 * 86400000L);
        write(file, json.toString());
        Intent stale = send("LOAD", "FILENAME", fileName, "MAX_AGE_MILLISECS", 86400000L).get(0);
        assertBroadcast(stale, "PLAYLIST_NOT_LOADED", "STALE");
        assertEquals(PlaylistStatus.STALE, status());
        // With a max age of 0 the same two-day-old file loads.
        assertBroadcast(send("LOAD", "FILENAME", fileName, "MAX_AGE_MILLISECS", 0L).get(0), "PLAYLIST_LOADED", null);

        // Truncated JSON makes the load fail with ERROR_LOADING.
        write(file, "{");
        assertBroadcast(send("LOAD", "FILENAME", fileName).get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void reportsErrorsAndCancellation() throws Exception {
        setter.invoke(null, template());
        // A platform array in place of the screen's titles makes expanding fail with
        // ERROR_EXPANDING.
        assertBroadcast(expand(android.R.array.emailAddressTypes).get(0), "ERROR", "ERROR_EXPANDING");

        // A directory at the playlist file's path makes the write fail with ERROR_SAVING.
        assertTrue(new File(app.getFilesDir(), fileName).mkdirs());
        assertBroadcast(send("SAVE", "FILENAME", fileName).get(0), "ERROR", "ERROR_SAVING");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        Intent cancel = new Intent(P + "Audio" + number + ".PlaylistManager.action.CANCEL");
        // CANCEL arrives through onStartCommand, as the system would deliver it. The requests
        // handled after it report cancellation instead of doing their work.
        manager.onStartCommand(cancel, 0, 1);
        assertBroadcast(send("LOAD", "FILENAME", fileName).get(0), "ERROR", "CANCELLED_LOADING");
        List<Intent> sent = expand(array("titles"));
        // Only the error broadcast is sent; no save follows, although SAVE_AFTER_EXPANDING is set.
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "ERROR", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
