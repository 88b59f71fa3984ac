package com.ellelor.mlbbnewheroringtones;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and the rules to move through it by repeat and
 * shuffle mode. Built by {@link PlaylistExpander}, saved and loaded by {@link PlaylistLoader}.
 */
public class Playlist {

    /** What happens at the end of a track or of the list. */
    public static enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Play order. */
    public static enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the list moves on: a user request, or the end of the current track. */
    public static enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** Where the list came from. */
    public static enum PlaylistSource {
        MANUAL
    }

    /** Shared generator for shuffled play orders. */
    private static Random random;

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String version;
    /** Asset sub-folder of the track files; the playlist id. */
    public String folder;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state when the list was last handed to it. */
    public int playbackState;

    private int currentIndex = -1;
    /** Shuffled play order (track indexes) of the current round; made when first needed. */
    private int[] order;

    /**
     * Makes the shared shuffle generator ready.
     *
     * @return true when it was created by this call
     */
    public static boolean prepare() {
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
                return true;
            }
            return false;
        }
    }

    /**
     * Whether the list given by these arrays is expanded by the playlist manager: there are
     * tracks and a type for each of them.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(filesArrayRes);
        return files.length > 0 && resources.getStringArray(typesArrayRes).length == files.length;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** @return the track at index, or null when out of range */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** @return the uri of the track at index, or null when out of range */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** @return the index of the same track, or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first track with this uri, or -1 */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the current index, or -1 when none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Loose test: the argument is the same playlist (same id), whatever its state. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Strict test: the argument is this very playlist. */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Moves to the next track of the play order. A completed track is played again under
     * ONE_TRACK; past the last track the list starts over (reshuffled) only under ALL_TRACKS.
     *
     * @return whether there is a track to play (false: the end of the list, index unchanged)
     */
    public boolean advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // The new round starts with the track just played, so another one follows it.
            order = null;
            position = shuffleMode == ShuffleMode.SHUFFLE && tracks.size() > 1 ? 1 : 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first track only under
     * ALL_TRACKS, to the last one.
     *
     * @return whether it moved
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                return false;
            }
            position = tracks.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Position of a track in the play order; -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int[] shuffled = shuffledOrder();
        for (int i = 0; i < shuffled.length; i++) {
            if (shuffled[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder()[position] : position;
    }

    /**
     * The shuffled order of this round, made anew when missing or when the list changed size.
     * A new round starts with the current track, so the others follow it once each.
     */
    private int[] shuffledOrder() {
        if (order == null || order.length != tracks.size()) {
            prepare();
            order = new int[tracks.size()];
            for (int i = 0; i < order.length; i++) {
                int j = random.nextInt(i + 1);
                order[i] = order[j];
                order[j] = i;
            }
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                }
            }
        }
        return order;
    }

    /**
     * Builds a playlist: from a template's settings and the four track arrays (screens), or from
     * an id and name plus the template's metadata (playlist managers).
     */
    public static class PlaylistExpander {

        public static enum ExpanderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public String playlistId;
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String version;
        public List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /** Adds the tracks named by the four string-array resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Appends one track per file; the arrays must have the same length, else build() gives
         * null. Stops when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                fail();
                return this;
            }
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            return this;
        }

        /** @return the playlist, or null when the expansion failed or was cancelled */
        public Playlist build() {
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.folder = playlistId;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.tracks.addAll(tracks);
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            synchronized (this) {
                if (state != ExpanderState.CANCELLED) {
                    state = ExpanderState.DONE;
                }
            }
            return state == ExpanderState.DONE ? playlist : null;
        }

        private synchronized void fail() {
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.FAILED;
            }
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory, with the save time, and loads it
     * back.
     */
    public static class PlaylistLoader {

        public static enum LoaderState {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /** Written from the main thread to cancel. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was saved, in ms. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved file and its save time.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            setState(LoaderState.LOADING);
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        /** @return the playlist read by load */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.id = string(json, "id");
                result.name = string(json, "name");
                result.description = string(json, "description");
                result.author = string(json, "author");
                result.category = string(json, "category");
                result.version = string(json, "version");
                result.folder = string(json, "folder");
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.currentIndex = json.getInt("currentIndex");
                result.playbackState = json.getInt("playbackState");
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                            string(o, "description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    result.tracks.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.SAVING);
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("version", playlist.version);
                out.put("folder", playlist.folder);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("playbackState", playlist.playbackState);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                out.put("tracks", items);
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        /** Sets a state unless cancelled, so a cancel from another thread is never overwritten. */
        private synchronized void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }
    }
}
