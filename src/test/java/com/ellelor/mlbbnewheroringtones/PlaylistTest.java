/*
 * Checks Playlist navigation: advance and previous under each repeat mode in sequential order, and
 * the once-per-round rule of shuffle. It also covers building a playlist from the app's resource
 * arrays and getting null from mismatched arrays or a cancelled expander. Navigation tests build
 * synthetic playlists in which the file, title and description of track i are all "t" followed by
 * i.
 */
package com.ellelor.mlbbnewheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ellelor.mlbbnewheroringtones.Playlist.AdvanceReason;
import com.ellelor.mlbbnewheroringtones.Playlist.RepeatMode;
import com.ellelor.mlbbnewheroringtones.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** Navigation rules of a playlist and building one from the screens' arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size, RepeatMode repeat, ShuffleMode shuffle) {
        String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i;
            types[i] = "ASSET";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        // One array serves as files, titles and descriptions; only the count and types matter to
        // navigation.
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void sequentialRepeatModes() {
        Playlist off = playlist(2, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // With OFF and no earlier track, previous returns false.
        assertFalse(off.previous());
        // The first advance lands on index 0 and the second on 1. A completion at the last track
        // returns false without moving.
        assertTrue(off.advance(AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.advance(AdvanceReason.COMPLETED));
        assertFalse(off.advance(AdvanceReason.COMPLETED));
        assertEquals(1, off.getCurrentIndex());
        assertTrue(off.previous());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // With ONE_TRACK, a completion replays the same index, while a manual advance from the
        // last track returns false; previous still moves back.
        Playlist one = playlist(2, RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertTrue(one.advance(AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertFalse(one.advance(AdvanceReason.MANUAL));
        assertTrue(one.previous());
        assertEquals(0, one.getCurrentIndex());

        // With ALL_TRACKS the list wraps both ways: completion goes from 1 to 0, and previous from
        // 0 to 1.
        Playlist all = playlist(2, RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(1);
        assertTrue(all.advance(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(1, all.getCurrentIndex());

        // An empty playlist cannot advance, even when it repeats all tracks.
        assertFalse(playlist(0, RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL).advance(AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        // Starting at 3 of 6, five completions each visit a new index, so every track plays once.
        // A sixth returns false and leaves the last index in place.
        Playlist off = playlist(6, RepeatMode.OFF, ShuffleMode.SHUFFLE);
        off.setCurrentIndex(3);
        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        int last = 3;
        for (int i = 0; i < 5; i++) {
            assertTrue(off.advance(AdvanceReason.COMPLETED));
            assertTrue(played.add(off.getCurrentIndex()));
            last = off.getCurrentIndex();
        }
        assertFalse(off.advance(AdvanceReason.COMPLETED));
        assertEquals(last, off.getCurrentIndex());
        // Previous goes back to a track already played, not the one just played.
        assertTrue(off.previous());
        assertTrue(played.contains(off.getCurrentIndex()) && off.getCurrentIndex() != last);

        // Five manual advances from index 0 finish the first round. The next five are all
        // distinct, and none of them is the track that ended the round.
        Playlist all = playlist(6, RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
        all.setCurrentIndex(0);
        for (int i = 0; i < 5; i++) {
            all.advance(AdvanceReason.MANUAL);
        }
        int endOfRound = all.getCurrentIndex();
        played.clear();
        for (int i = 0; i < 5; i++) {
            assertTrue(all.advance(AdvanceReason.MANUAL));
            assertTrue(played.add(all.getCurrentIndex()));
        }
        assertFalse(played.contains(endOfRound));
    }

    @Test
    public void expandsFromScreenArrays() {
        Context context = RuntimeEnvironment.getApplication();
        // A platform array in place of the types makes isExpandable false.
        assertTrue(Playlist.isExpandable(context, R.array.Audio307553_track_types, R.array.Audio307553_track_files));
        assertFalse(Playlist.isExpandable(context, android.R.array.emailAddressTypes,
                R.array.Audio307553_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "Audio307553/playlist_790458_617121_307553";
        Playlist playlist = expander.addTracks(context, R.array.Audio307553_track_files,
                R.array.Audio307553_track_titles, R.array.Audio307553_track_descriptions,
                R.array.Audio307553_track_types).build();
        // The playlist id becomes the folder the tracks are played from.
        assertEquals(expander.playlistId, playlist.folder);
        assertEquals(2, playlist.size());
        assertEquals("Tone Two", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isAsset());

        expander = new Playlist.PlaylistExpander("id", "name");
        // Arrays of different lengths make build() return null.
        assertNull(expander.expand(new String[] {"a"}, new String[0], new String[0], new String[0]).build());
        expander = new Playlist.PlaylistExpander("id", "name");
        // Cancelling before expand makes build() return null even for empty arrays.
        expander.cancel();
        assertNull(expander.expand(new String[0], new String[0], new String[0], new String[0]).build());
    }
}
