package com.ellelor.mlbbnewheroringtones;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and broadcasts its state, position, track
 * and errors to the screens. Screens bind it through {@link SoundboardService}, which also takes
 * their play, pause, stop, next and previous commands.
 */
public class AudioService extends Service {

    static final String PREFIX = "com.ellelor.mlbbnewheroringtones.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";

    /** How often the position is broadcast while playing, in ms. */
    private static final int POSITION_INTERVAL = 1000;

    /** Player states; the name is sent in STATE_CHANGED, the ordinal is the playback state. */
    private enum State {
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    /** Sent with STATE_CHANGED; screens set it to 1 before their commands. */
    public int playerType;

    private Playlist playlist;
    private boolean autoPlay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private State state = State.STOPPED;
    /** The track last started, and the playlist it was started from. */
    private AudioItem currentItem;
    private Playlist currentList;
    private String nowPlayingText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING) {
                sendPosition();
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            setState(State.PLAYING);
        }
    };

    /** At the end of a track the playlist moves on by its repeat and shuffle modes. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                start(playlist.getCurrentItem());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    };

    /** The service is bound through SoundboardService. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list the commands refer to; starts its current track when auto play is on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /** Playing a track that is not one of the app's assets. */
    public boolean isStreaming() {
        return state == State.PLAYING && currentItem.isRemote();
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** Whether a track is loaded in the player (preparing, playing or paused). */
    public boolean isActive() {
        return state != State.STOPPED;
    }

    /** @return the track last started, also after it stopped; null before the first one */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** @return the position in the loaded track in ms, or -1 when none is playing or paused */
    public int getPosition() {
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    public int getPlaybackState() {
        return state.ordinal();
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PREFIX + "soundboard.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "soundboard.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "soundboard.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "soundboard.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "soundboard.action.NEXT";
    }

    /** @return the loaded track's title (its uri when untitled), or R.string.no_track */
    public String getNowPlayingText() {
        if (!isActive()) {
            return getString(R.string.no_track);
        }
        String title = currentItem.title;
        return title != null && title.length() > 0 ? title : currentItem.uri;
    }

    /** Goes back to the start of the loaded track. */
    public void resetPosition() {
        if (state == State.PLAYING || state == State.PAUSED) {
            player.seekTo(0);
            sendPosition();
        }
    }

    /**
     * Plays the track at index of the playlist; the track already loaded from this list resumes
     * instead. An index out of range starts the list's play order from the beginning.
     */
    protected void play(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && state != State.STOPPED && item.isSameAs(currentItem)
                && playlist.isSameAs(currentList)) {
            playlist.setCurrentIndex(index);
            if (state == State.PAUSED) {
                player.start();
                setState(State.PLAYING);
            }
            return;
        }
        if (item != null) {
            playlist.setCurrentIndex(index);
        } else {
            playlist.setCurrentIndex(-1);
            if (!playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                return;
            }
        }
        start(playlist.getCurrentItem());
    }

    protected void pause() {
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    protected void stop() {
        releasePlayer();
        setState(State.STOPPED);
    }

    protected void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            start(playlist.getCurrentItem());
        }
    }

    protected void previous() {
        if (playlist != null && playlist.previous()) {
            start(playlist.getCurrentItem());
        }
    }

    /** Loads the track into a new player: an asset from the playlist's folder, else its uri. */
    private void start(AudioItem item) {
        releasePlayer();
        currentItem = item;
        currentList = playlist;
        sendBroadcast(newBroadcast(TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail();
        }
    }

    /** The loaded track cannot be played: the player is dropped and ERROR is broadcast. */
    private void fail() {
        stop();
        Intent intent = newBroadcast(ERROR);
        String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
                : currentItem.uri;
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.service_unable_to_play, name));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Broadcasts the new state, and the now playing text when it changed with it. */
    private void setState(State newState) {
        state = newState;
        handler.removeCallbacks(positionUpdater);
        if (newState == State.PLAYING) {
            handler.post(positionUpdater);
        }
        Intent intent = newBroadcast(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
        String text = getNowPlayingText();
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            sendBroadcast(newBroadcast(NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private void sendPosition() {
        Intent intent = newBroadcast(POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
