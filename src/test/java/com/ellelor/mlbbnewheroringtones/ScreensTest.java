/*
 * Runs each test once per screen in home_screen_classes from res/values/home.xml whose class loads
 * in this build. Each test opens the screen by tapping its home row and drives it through its own
 * views and menus. One SoundboardService is built per test and registered as the bound-service
 * result, so the screen's bindService reaches it. pump() plays the system: it hands started
 * intents to that player, runs playlist manager requests in a fresh IntentService, and collects
 * every other started service for assertions. Tests cover list rows, playback buttons, rebinding,
 * repeat and shuffle options, share text, set-as-sound requests, permission prompts, the track
 * info dialog and Up.
 */
package com.ellelor.mlbbnewheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Drives each soundboard screen as the home screen opens it: its list, playback controls, options
 * menu, share, set-as-sound and track-info context menu entries, and Up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    private static final String P = "com.ellelor.mlbbnewheroringtones.";
    /**
     * Prefix of the extra keys read back from set-as-sound requests.
     */
    private static final String RINGTONE = P + "SetRingtoneService.";

    /** The screens the home screen lists (res/values/home.xml) whose classes are in this build. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        // Parses the resource XML from its source path, relative to the working directory the
        // tests run in.
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/home.xml")).getElementsByTagName("string-array");
        List<Object[]> screens = new ArrayList<Object[]>();
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            NodeList items = array.getElementsByTagName("item");
            // Only items of the home_screen_classes array are taken; the name check in the loop
            // condition gives every other array zero rounds.
            for (int j = 0; array.getAttribute("name").equals("home_screen_classes") && j < items.getLength(); j++) {
                String name = items.item(j).getTextContent().trim();
                try {
                    // initialize false checks that the class exists without running its static
                    // initializers.
                    Class.forName(name, false, ScreensTest.class.getClassLoader());
                    // The parameter drops the package prefix, leaving the name that open()
                    // prefixes again and that the screen's R.array field names start with.
                    screens.add(new Object[] {name.substring(P.length())});
                } catch (ClassNotFoundException e) {
                    // still excluded from the build
                }
            }
        }
        return screens;
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService player;
    private int startId;
    /**
     * Kept so tests can move the screen through pause, stop, restart and destroy.
     */
    private ActivityController<Activity> controller;
    private Activity screen;
    private String[] titles;
    /** Started services other than the player and the playlist manager, in order. */
    private final List<Intent> otherServices = new ArrayList<Intent>();

    public ScreensTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        // Every track reports 3000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent bind = new Intent(P + "soundboard.action.START", null, app, SoundboardService.class);
        player = Robolectric.buildService(SoundboardService.class, bind).create().get();
        // Registers the service's binder so the screen's bindService connects to this player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), player.onBind(bind));
        // Expected titles come from the screen's own titles array, found by field name.
        titles = app.getResources().getStringArray(R.array.class.getField(name + "_track_titles").getInt(null));
        open();
    }

    /** Opens the screen from its row on the home screen. */
    @SuppressWarnings("unchecked")
    private void open() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The row is the class's position in home_screen_classes, the order the home list shows.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes)).indexOf(P + name);
        ListView list = home.findViewById(android.R.id.list);
        // getView supplies a real row view for the click, as a tap would.
        assertTrue(list.performItemClick(list.getAdapter().getView(row, null, list), row, row));
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screen = controller.get();
        pump();
    }

    /**
     * Delivers the services the app started as the system would: commands to the bound player,
     * requests to a fresh playlist manager; then lets broadcasts and posted work run.
     */
    private void pump() throws Exception {
        // Capped at 50 rounds, so a screen that keeps starting services fails instead of looping
        // forever.
        for (int i = 0; i < 50; i++) {
            // Idles first so binds, broadcasts and posted work run, and any services they start
            // are recorded before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String type = started.getComponent().getClassName();
            if (type.equals(SoundboardService.class.getName())) {
                player.onStartCommand(started, 0, ++startId);
            } else if (type.endsWith("_PlaylistManager")) {
                @SuppressWarnings("unchecked")
                Class<IntentService> manager = (Class<IntentService>) Class.forName(type);
                // Each manager request gets a new service that is created, handles the intent and
                // is destroyed, like a one-shot worker.
                Robolectric.buildIntentService(manager, started).create().handleIntent().destroy();
            } else {
                otherServices.add(started);
            }
        }
        throw new AssertionError("the screen keeps starting services");
    }

    /** The rows the list shows, laid out. */
    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows exist only after measure and layout; a fixed 480 by 800 area lays them out so
        // getChildAt finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int index) {
        // The child index matches the track position because the list is freshly laid out from the
        // top.
        return list().getChildAt(index);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    /** The options menu as the screen builds it. */
    private Menu optionsMenu() {
        // MenuBuilder stands in for the menu the system would build; prepare runs after create so
        // checked states match what the screen shows.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) throws Exception {
        // Up is not an options menu entry, so a RoboMenuItem with the home id stands in for it.
        MenuItem item = id == android.R.id.home ? new RoboMenuItem(id) : optionsMenu().findItem(id);
        // Delivered through the options panel id, as the window delivers a selected item.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        pump();
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    private void contextItem(int index, int titleRes) throws Exception {
        // The long press opens the context menu as an AlertDialog, which the shadow keeps as the
        // latest dialog.
        assertTrue(row(index).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        String title = screen.getString(titleRes);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by title; none matching fails the test below.
            if (title.equals(String.valueOf(((MenuItem) entries.getAdapter().getItem(i)).getTitle()))) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                pump();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** Settings.System.canWrite: the write-settings app op as the user left it. */
    private void canWrite(boolean allowed) {
        // MODE_ALLOWED makes the write-settings check pass; MODE_ERRORED makes it fail.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertPlaying(String title) {
        assertTrue(player.isPlaying());
        assertEquals(title, player.getCurrentItem().title);
    }

    @Test
    public void listsItsTracks() throws Exception {
        RecyclerView list = list();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()));
        }
        // Every title must show, so all rows have to fit in the 800-pixel layout.
        assertEquals(Arrays.asList(titles), shown);
    }

    @Test
    public void playsTappedTrackAndControlsThePlayer() throws Exception {
        // Tapping row 0 starts the first track; each button below is followed by a pump.
        row(0).performClick();
        pump();
        assertPlaying(titles[0]);
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertPlaying(titles[0]);
        click(R.id.next);
        assertPlaying(titles[1]);
        click(R.id.prev);
        assertPlaying(titles[0]);
        click(R.id.stop);
        assertTrue(player.isStopped());

        // The player's process dies; the screen, left and opened again, binds to it anew.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // Calling onServiceDisconnected directly stands in for the player's process dying.
        connection.onServiceDisconnected(new ComponentName(app, SoundboardService.class));
        controller.pause().stop();
        // Stopping the screen unbinds that same connection.
        assertEquals(Arrays.asList(connection), shadowOf(app).getUnboundServiceConnections());
        // Coming back binds again with the same connection object.
        controller.restart().resume();
        pump();
        assertEquals(Arrays.asList(connection), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void keepsRepeatModeFromOptionsAndNoShuffle() throws Exception {
        row(0).performClick();
        pump();
        // The single entry maps to ONE_TRACK.
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The shuffle entry is picked, yet the player stays SEQUENTIAL.
        option(R.id.shuffle_mode_on);
        // The screens keep no shuffle mode: their lists stay in order.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The repeat mode is persisted by enum name under REPEAT_MODE in the SoundBoardActivity
        // preferences.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));

        // The screen is destroyed and opened again, and its menu shows the all-tracks entry
        // checked, as restored from the preferences.
        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesWhatItIsListeningTo() throws Exception {
        row(1).performClick();
        pump();
        // The share option names the playing track, row 1.
        option(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, titles[1]), sentText());
        // Sharing from the context menu of row 0 names that row's track, not the playing one.
        contextItem(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, titles[0]), sentText());
    }

    private String sentText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The send intent may come wrapped in a chooser; it is unwrapped first.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
        // Set-as-sound needs mounted storage, write-settings access and the storage permission;
        // all three are granted here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        // The expected RINGTONE_TYPE for each entry above, in the same order.
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            contextItem(1, entries[i]);
            // Each pick starts exactly one service besides the player and the manager.
            assertEquals(1, otherServices.size());
            Intent set = otherServices.remove(0);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            AudioItem item = set.getParcelableExtra(RINGTONE + "AUDIO_ITEM");
            assertEquals(titles[1], item.title);
            // openFd throws unless an asset exists at folder/uri, so this checks the request
            // points at a real file.
            app.getAssets().openFd(set.getStringExtra(RINGTONE + "AUDIO_FOLDER") + "/" + item.uri).close();
            assertEquals(types[i], set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void asksForPermissionsInsteadOfSettingSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without write-settings access, the pick shows the write_settings_permission_request
        // dialog instead of starting a service.
        canWrite(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, R.string.audio_context_menu_ringtone);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));

        canWrite(true);
        // With settings allowed but storage denied, the screen asks at run time for the storage
        // permission alone.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // Neither pick started a service.
        assertEquals(Arrays.asList(), otherServices);
    }

    @Test
    public void showsTheTagsOfTheTrack() throws Exception {
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog dialog = null;
        // Polls up to 500 times, sleeping 10 ms and pumping each time, until the latest dialog has
        // the artist field; the dialog with the tags may appear only after further work runs.
        for (int i = 0; i < 500 && (dialog == null || dialog.findViewById(R.id.artist_text) == null); i++) {
            Thread.sleep(10);
            pump();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertEquals(titles[1], text(dialog, R.id.title_text));
        // Expected values come from the tags of the second track's file.
        assertEquals("Soundboard 2", text(dialog, R.id.artist_text));
        assertEquals("Ringtones Two", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
    }

    private static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    @Test
    public void upGoesHome() throws Exception {
        // Up starts HomeActivity and finishes the screen.
        option(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
