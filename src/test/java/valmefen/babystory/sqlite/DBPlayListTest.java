package valmefen.babystory.sqlite;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmefen.babystory.entity.MediaEntity;

@RunWith(RobolectricTestRunner.class)
public class DBPlayListTest {

	private static List<MediaEntity> song() {
		MediaEntity m = new MediaEntity();
		m.id = 7;
		m.title = "小红帽";
		m.author = "格林";
		m.url = "http://old.example/7.mp3";
		List<MediaEntity> list = new ArrayList<MediaEntity>();
		list.add(m);
		return list;
	}

	@Test
	public void removingFromOneListKeepsTheTrackInTheOthers() {
		DBPlayList db = new DBPlayList(RuntimeEnvironment.getApplication());
		int other = (int) db.createPlayList("other");
		db.addtoPlayList(1, song());
		db.addtoPlayList(other, song());
		assertTrue(db.removeFromList(1, new int[] { 7 }));
		assertEquals(0, db.getPlayListDetail(1).size());
		assertEquals(1, db.getPlayListDetail(other).size());
		assertEquals(1, db.getPlayList(other).total);
	}

	@Test
	public void refreshUrlSetsTheSongsNewAddress() {
		DBPlayList db = new DBPlayList(RuntimeEnvironment.getApplication());
		db.addtoPlayList(1, song());
		assertTrue(db.refreshUrl("http://new.example/7.mp3", "小红帽", "格林"));
		assertEquals("http://new.example/7.mp3", db.getPlayListDetail(1).get(0).url);
	}
}
