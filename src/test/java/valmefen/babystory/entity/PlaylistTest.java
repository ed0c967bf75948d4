package valmefen.babystory.entity;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlaylistTest {

	private static List<MediaEntity> medias(int count) {
		List<MediaEntity> list = new ArrayList<MediaEntity>();
		for (int i = 0; i < count; i++) {
			MediaEntity media = new MediaEntity();
			media.id = i;
			list.add(media);
		}
		return list;
	}

	@Test
	public void inOrderStopsAtBothEnds() {
		List<MediaEntity> list = medias(3);
		Playlist playlist = new Playlist(list);
		assertSame(list, playlist.getAllTracks());
		playlist.select(1);
		assertTrue(playlist.selectNext());
		assertTrue(playlist.isLastTrackOnList());
		assertFalse(playlist.selectNext());
		assertEquals(2, playlist.getSelectedIndex());
		playlist.select(5);
		assertEquals(2, playlist.getSelectedIndex());
		assertTrue(playlist.selectPrev());
		assertTrue(playlist.selectPrev());
		assertFalse(playlist.selectPrev());
		assertSame(list.get(0), playlist.getSelectedTrack());
	}

	@Test
	public void randomNeverRepeatsAndNeverEnds() {
		Playlist playlist = new Playlist(medias(3));
		playlist.setRandomPlay(true);
		playlist.select(2);
		for (int i = 0; i < 50; i++) {
			int before = playlist.getSelectedIndex();
			assertTrue(i % 2 == 0 ? playlist.selectNext() : playlist.selectPrev());
			assertNotEquals(before, playlist.getSelectedIndex());
		}
	}

	@Test
	public void emptyHasNoTrackUntilOneIsAdded() {
		Playlist playlist = new Playlist();
		assertEquals(-1, playlist.getSelectedIndex());
		assertNull(playlist.getSelectedTrack());
		assertFalse(playlist.selectNext());
		MediaEntity media = new MediaEntity();
		playlist.addPlayMedia(media);
		assertSame(media, playlist.getSelectedTrack());
	}
}
