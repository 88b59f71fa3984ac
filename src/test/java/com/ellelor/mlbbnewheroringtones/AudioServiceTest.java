/*
 * Exercises the playback service under Robolectric. It builds SoundboardService and registers its
 * binder so that bindService hands the test the AudioService the binder holds. It then feeds the
 * service start commands shaped like a screen's and records every player broadcast with one
 * receiver. Media is simulated: each source reports a fixed duration, and the newest MediaPlayer
 * is kept so its error listener can be fired. Time moves only when the main looper is idled, so
 * position updates and track completions happen inside idle calls. Tests assert on broadcast
 * actions, the order of state names, and the playlist's current index.
 */
package com.ellelor.mlbbnewheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives SoundboardService with the intents a screen sends and checks its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.ellelor.mlbbnewheroringtones.";
    /**
     * Duration every simulated track reports; idling this long lets a playing track reach
     * completion.
     */
    private static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp. states() empties it and received() only reads
     * it, so received() sees everything since the last states() call or explicit clear.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private SoundboardService soundboardService;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Reassigned by the create listener on each new MediaPlayer, so it always refers to the newest
     * one.
     */
    private MediaPlayer lastPlayer;
    /**
     * Incremented per command so each onStartCommand gets a new start id, as the system would
     * give.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every data source, whatever its path, prepares with the fixed duration and a zero
        // preparation delay, so preparing finishes on the next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MILLIS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);

        // The screen's list: its two tracks from the app's arrays, played from its asset folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audio307553/playlist_790458_617121_307553";
        playlist = expander.addTracks(app, R.array.Audio307553_track_files, R.array.Audio307553_track_titles,
                R.array.Audio307553_track_descriptions, R.array.Audio307553_track_types).build();

        // A single receiver collects all five player broadcasts. The default category is added
        // because a filter must list every category a broadcast carries for the broadcast to
        // match.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Bind as the screens do in onStart and take the service from the binder.
        Intent bind = new Intent(P + "soundboard.action.START", null, app, SoundboardService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 1);
        soundboardService = Robolectric.buildService(SoundboardService.class, bind).create().get();
        // Robolectric does not create bound services itself; registering the binder from onBind
        // lets bindService deliver it to the connection below.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), soundboardService.onBind(bind));
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder keeps a reference to the service; from here on the test drives it as
                // an AudioService.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected only runs when the main looper idles, so audioService is null before
        // this line.
        idle(0);
        // Drops the intents recorded while binding, so the next getNextStartedService in send()
        // returns the test's own command.
        shadowOf(app).clearStartedServices();
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
    }

    /** Sends a command as a screen does and hands it to the service. */
    private void send(String action, int trackIndex) {
        // The component comes from the service's own class, so the intent targets whatever class
        // the binder returned.
        Intent intent = new Intent(action, null, app, audioService.getClass());
        // A negative index leaves TRACK_INDEX out, as for pause, stop, next and previous.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Under Robolectric startService only records the intent; the next line pops it and hands
        // it to onStartCommand by hand.
        app.startService(intent);
        soundboardService.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        // Runs what the command posted, broadcasts included, without moving the clock.
        idle(0);
    }

    private void idle(long millis) {
        // Advancing the looper clock runs every delayed message due within the window, such as
        // position updates and completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** @return the STATE extras of the STATE_CHANGED broadcasts since the last call */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        // Clears all collected broadcasts, not only STATE_CHANGED ones, so each call starts a
        // fresh window for both helpers.
        broadcasts.clear();
        return states;
    }

    private boolean received(String action) {
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void commandsPlayPauseStopAndMove() {
        // From idle, playing index 0 loads the track, so it reports the new track, its text and
        // position, and passes through PREPARING to PLAYING.
        send(audioService.getPlayAction(), 0);
        assertTrue(received("TRACK_CHANGED"));
        assertTrue(received("NOW_PLAYING_TEXT_CHANGED"));
        assertTrue(received("POSITION_CHANGED"));
        assertEquals(List.of("PREPARING", "PLAYING"), states());
        assertTrue(audioService.isPlaying());
        assertEquals("Tone One", audioService.getNowPlayingText());
        // Simulated playback follows the looper clock, so one idle second puts the position at
        // 1000.
        idle(1000);
        assertTrue(received("POSITION_CHANGED"));
        assertEquals(1000, audioService.getPosition());

        send(audioService.getPauseAction(), -1);
        assertEquals(List.of("PAUSED"), states());
        assertTrue(audioService.isPaused());
        // Playing while paused resumes in place: no TRACK_CHANGED, only PLAYING, and the position
        // is still 1000.
        send(audioService.getPlayAction(), 0);
        assertFalse(received("TRACK_CHANGED"));
        assertEquals(List.of("PLAYING"), states());
        assertEquals(1000, audioService.getPosition());

        // Next from index 0 loads index 1 afresh, so it prepares again; previous goes back the
        // same way.
        send(audioService.getNextAction(), -1);
        assertTrue(received("TRACK_CHANGED"));
        assertEquals(List.of("PREPARING", "PLAYING"), states());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("tone_2.wav", audioService.getCurrentItem().uri);
        send(audioService.getPreviousAction(), -1);
        assertEquals(List.of("PREPARING", "PLAYING"), states());
        assertEquals("tone_1.wav", audioService.getCurrentItem().uri);

        // Stop resets the position to -1, and the now-playing text falls back to the no_track
        // string.
        send(audioService.getStopAction(), -1);
        assertEquals(List.of("STOPPED"), states());
        assertTrue(audioService.isStopped());
        assertEquals(-1, audioService.getPosition());
        assertEquals(app.getString(R.string.no_track), audioService.getNowPlayingText());
    }

    @Test
    public void completionFollowsRepeatMode() {
        // With OFF, the first completion moves to index 1 and keeps playing. The second completes
        // the last track, which stops playback and leaves the index at 1.
        audioService.setRepeatMode(Playlist.RepeatMode.OFF);
        send(audioService.getPlayAction(), 0);
        idle(TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(audioService.isPlaying());
        idle(TRACK_MILLIS);
        assertTrue(audioService.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK replays index 1 on completion instead of moving.
        audioService.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(audioService.getPlayAction(), 1);
        idle(TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(audioService.isPlaying());

        // Switching to ALL_TRACKS while the last track plays makes its completion wrap to index 0.
        audioService.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(TRACK_MILLIS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void failuresBroadcastError() {
        // A track whose file is not in the asset folder cannot be opened.
        playlist.tracks.add(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        // Index 2 is the added track. Opening it fails, so the service ends stopped and its last
        // broadcast is ERROR, with the message formatted from the track title.
        send(audioService.getPlayAction(), 2);
        assertTrue(audioService.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.service_unable_to_play, "Missing"),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));

        // The decoder fails while a track plays.
        send(audioService.getPlayAction(), 0);
        // Cleared so received() and states() see only what the error listener causes.
        broadcasts.clear();
        // Fires the error listener of the player created for track 0.
        shadowOf(lastPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        assertTrue(received("ERROR"));
        assertEquals(List.of("STOPPED"), states());
        // The error stops playback but keeps the current item.
        assertNotNull(audioService.getCurrentItem());
    }
}
