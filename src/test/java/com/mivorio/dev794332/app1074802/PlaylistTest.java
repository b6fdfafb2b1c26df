/*
 * Tests Playlist's cursor movement, shuffle order, identity checks and lookups on playlists built
 * in code, plus one isExpandable check against the app's resource arrays. The helper names its
 * tracks trackN.wav and titles them Track N, all of type asset, so an index can be read back from
 * any name.
 */
package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Titles double as descriptions and the id is passed as both builder arguments; two calls with
	 * equal arguments give playlists with the same id and tracks but different objects, which the
	 * identity test relies on.
	 */
	private static Playlist playlist(String id, int size) {
		String[] files = new String[size];
		String[] titles = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".wav";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		return new Playlist.PlaylistBuilder(id, id).addTracks(files, titles, titles, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = playlist("p", 3);
		// A new playlist has no current track and reports -1; the first next moves to 0.
		assertEquals(-1, list.getCurrentIndex());
		assertEquals(0, list.next(Playlist.AddReason.MANUAL));
		assertEquals(1, list.next(Playlist.AddReason.AUTOMATIC));
		assertEquals(2, list.next(Playlist.AddReason.AUTOMATIC));
		// Off: the end and the start stop the cursor
		assertEquals(-1, list.next(Playlist.AddReason.MANUAL));
		// The -1 from next leaves the cursor on 2 instead of clearing it.
		assertTrue(list.isCurrent(2));
		list.setCurrentIndex(0);
		// At 0 with repeat off, previous returns -1 and the index stays 0.
		assertEquals(-1, list.previous());
		assertEquals(0, list.getCurrentIndex());
		// All tracks: both ends wrap
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With three tracks, previous from 0 wraps to 2 and next from 2 wraps to 0.
		assertEquals(2, list.previous());
		assertEquals(0, list.next(Playlist.AddReason.AUTOMATIC));
		// One track: the player stays on it, a user moves on
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, list.next(Playlist.AddReason.AUTOMATIC));
		assertEquals(1, list.next(Playlist.AddReason.MANUAL));
		// Invalid indexes leave the cursor alone
		list.setCurrentIndex(7);
		// 7 lies outside 0 to 2, so the index stays at 1, set by the MANUAL next just before.
		assertEquals(1, list.getCurrentIndex());
		assertEquals("Track 1", list.getCurrentItem().title);
	}

	@Test
	public void shuffleChangesThePlayOrderNotTheRows() {
		// Eight tracks make an unchanged shuffled order unlikely, and the assertFalse below
		// expects the order to differ.
		Playlist list = playlist("p", 8);
		Playlist copy = playlist("p", 8);
		assertTrue(list.hasSameOrder(copy));
		list.setCurrentIndex(3);
		list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		list.shuffle();
		// The rows keep their files after the shuffle: row i still holds tracki.wav, because only
		// the playback order changes.
		for (int i = 0; i < 8; i++) {
			assertEquals("track" + i + ".wav", list.fileNameAt(i));
		}
		assertFalse(list.hasSameOrder(copy));
		assertTrue(list.hasSameOrder(list));
		// From current track 3, seven nexts visit the seven other indexes once each, and the
		// eighth returns -1, ending the shuffled pass.
		Set<Integer> visited = new HashSet<Integer>();
		for (int i = 0; i < 7; i++) {
			visited.add(list.next(Playlist.AddReason.MANUAL));
		}
		assertEquals(7, visited.size());
		assertFalse(visited.contains(3));
		assertEquals(-1, list.next(Playlist.AddReason.MANUAL));
		// Going back to SEQUENTIAL makes the play order equal to the copy's again, without a new
		// shuffle.
		list.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		assertTrue(list.hasSameOrder(copy));
	}

	@Test
	public void identityAndLookups() {
		Playlist list = playlist("Audio628739/playlist_2", 3);
		Playlist other = playlist("Audio628739/playlist_2", 3);
		// Same id but different objects: isSamePlaylist is true and isIdentical false; a different
		// id or null gives false.
		assertTrue(list.isSamePlaylist(other));
		assertFalse(list.isIdentical(other));
		assertFalse(list.isSamePlaylist(playlist("elsewhere", 3)));
		assertFalse(list.isSamePlaylist(null));
		assertEquals("Audio628739/playlist_2", list.folder);

		// indexOf finds the other playlist's item at 1, so it matches tracks by content rather
		// than by object; indexOfUrl matches the file name used as url here.
		assertEquals(1, list.indexOf(other.getItem(1)));
		assertEquals(-1, list.indexOf(AudioItem.empty()));
		assertEquals(2, list.indexOfUrl("track2.wav"));
		assertEquals(-1, list.indexOfUrl("track9.wav"));
		assertTrue(list.isValidIndex(0) && list.isValidIndex(2));
		assertFalse(list.isValidIndex(-1) || list.isValidIndex(3));
		// getItem returns null for an index past the end instead of throwing.
		assertNull(list.getItem(3));
		assertFalse(list.isCurrent(-1));
		list.setCurrentIndex(1);
		assertTrue(list.isCurrent(1) && !list.isCurrent(0));
		assertTrue(AudioItem.isSameTrack(list.getItem(1), other.getItem(1)));
		assertFalse(AudioItem.isSameTrack(list.getItem(1), null));
	}

	@Test
	public void onlyAPodcastFeedMakesAPlaylistExpandable() {
		Context context = RuntimeEnvironment.getApplication();
		// Of the three screens' arrays, only Audio628742's, the ones PlaylistManagersTest expands
		// from a feed, count as expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Audio628742_track_types, R.array.Audio628742_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio628739_track_types, R.array.Audio628739_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio628743_track_types, R.array.Audio628743_track_files));
	}
}
