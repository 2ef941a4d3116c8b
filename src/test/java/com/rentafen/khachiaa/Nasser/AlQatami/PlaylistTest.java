/*
 * Plain unit tests of Playlist navigation with no Android runtime. They cover advance and previous
 * under each repeat mode, following the shuffle order from the current track, and comparison by
 * id. Every playlist comes from playlist(), which gives the expander asset tracks and a repeat
 * mode.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The rules of moving through a playlist, which the player follows.
 */
public class PlaylistTest {

    /**
     * Builds size asset tracks named track0.wav, track1.wav and so on. The same array is passed as
     * the first three arguments of addTracks.
     */
    private static Playlist playlist(String id, int size, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "ASSET";
        }
        expander.repeatMode = repeatMode;
        return expander.addTracks(files, files, files, types).build();
    }

    @Test
    public void sequentialEndsDependOnTheRepeatMode() {
        // With OFF, neither a track ending nor a manual Next moves past the last index, 2, and
        // Previous at index 0 also stays put. All three return false.
        Playlist off = playlist("p", 3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: advancing from 2 goes to 0, and Previous from 0 goes back to
        // 2.
        Playlist all = playlist("p", 3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // ONE_TRACK repeats only when the track ends. MANUAL still moves from 1 to 2 and then
        // fails at the end, just as with OFF.
        Playlist one = playlist("p", 3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));

        // With no current index, a manual advance starts at index 0. An empty playlist cannot
        // advance even when it repeats all tracks.
        Playlist none = playlist("p", 3, Playlist.RepeatMode.OFF);
        assertTrue(none.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, none.getCurrentIndex());
        assertFalse(playlist("p", 0, Playlist.RepeatMode.ALL_TRACKS).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleFollowsTheShuffleOrderFromTheCurrentTrack() {
        // shuffle() puts the current track, 3, first, in a shuffle order holding five distinct
        // indexes. Advancing on each track end from there visits exactly that order. Previous then
        // steps back one place, from the fifth entry to the fourth.
        Playlist shuffled = playlist("p", 5, Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(3);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        assertEquals(Integer.valueOf(3), shuffled.shuffleOrder.get(0));
        assertEquals(5, new HashSet<>(shuffled.shuffleOrder).size());
        List<Integer> played = new ArrayList<>();
        played.add(shuffled.getCurrentIndex());
        while (shuffled.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(shuffled.shuffleOrder, played);
        assertTrue(shuffled.previous());
        assertEquals(shuffled.shuffleOrder.get(3), Integer.valueOf(shuffled.getCurrentIndex()));

        // With ALL_TRACKS, advancing from the last entry of the shuffle order wraps to its first.
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.setCurrentIndex(shuffled.shuffleOrder.get(4));
        assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(shuffled.shuffleOrder.get(0), Integer.valueOf(shuffled.getCurrentIndex()));
    }

    @Test
    public void sameAsComparesIds() {
        // Only ids count: size and repeat mode are ignored. A null argument gives false, and so do
        // two playlists whose ids are both null.
        Playlist a = playlist("a", 2, Playlist.RepeatMode.OFF);
        assertTrue(a.isSameAs(playlist("a", 0, Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(a.isSameAs(playlist("b", 2, Playlist.RepeatMode.OFF)));
        assertFalse(a.isSameAs(null));
        assertFalse(playlist(null, 2, Playlist.RepeatMode.OFF).isSameAs(playlist(null, 2, Playlist.RepeatMode.OFF)));
    }
}
