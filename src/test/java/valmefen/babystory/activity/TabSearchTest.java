/*
 * Tests searching from the category tab. search() types a keyword, presses search and returns the
 * activity started, if any. results() builds TabSearch from that intent and waits for its adapter.
 * The story server's no-match answer decides the flow: "[ ]" keeps results from the server alone,
 * while "[]" sends the search on to the search engine. Results can be kept as favorites or played,
 * and playing one finishes TabSearch and switches MainTabs to the playing tab.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.android.babystory.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import valmefen.babystory.StandIns;
import valmefen.babystory.entity.MediaEntity;

public class TabSearchTest extends StandIns {
	private MainTabs tabs;
	private TabCategory category;

	@Before
	public void openCategory() {
		story.setNoMatch("[ ]"); // "[]" would send TabSearch on to mp3.sogou.com
		tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		tabs.switchTab(R.id.radio_category);
		category = startChild(tabs, TabCategory.class, new Intent(tabs, TabCategory.class));
	}

	/**
	 * Returns null when the keyword is refused and no activity is started.
	 */
	private Intent search(String keyword) {
		((EditText) category.findViewById(R.id.txtKeyword)).setText(keyword);
		category.findViewById(R.id.btnSearch).performClick();
		return shadowOf(category).getNextStartedActivity();
	}

	/**
	 * Waits only for an adapter, which may be empty, so a search with no matches still returns.
	 */
	private ListView results(Intent intent) {
		assertEquals(TabSearch.class.getName(), intent.getComponent().getClassName());
		TabSearch search = Robolectric.buildActivity(TabSearch.class, intent).setup().get();
		ListView list = search.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void aChineseKeywordListsTheMatchesToPlayAndToKeep() {
		ListView list = results(search("小"));
		TabSearch search = (TabSearch) list.getContext();
		assertEquals("搜索\"小\"", ((TextView) search.findViewById(R.id.labTitle)).getText().toString());
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.append(((MediaEntity) list.getAdapter().getItem(i)).title).append(',');
		}
		assertEquals("小红帽,丑小鸭,卖火柴的小女孩,小马过河,小兔子乖乖,", titles.toString());
		// The keyword travels as the SearchStorys parameter named "1".
		assertEquals("小", story.requests("SearchStorys").get(0).get("1"));
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.btnLove).performClick();
		StoryApplication app = StoryApplication.getInstance();
		assertTrue(app.isFavorite(103));
		assertEquals("收藏 丑小鸭 成功", ShadowToast.getTextOfLatestToast());
		// Playing a result loads just that story as a one-item playlist, finishes TabSearch and
		// switches MainTabs to playing.
		list.performItemClick(row, 1, 1);
		assertEquals(1, app.getPlaylist().size());
		assertEquals("丑小鸭", app.getPlaylist().getSelectedTrack().title);
		assertTrue(search.isFinishing());
		assertEquals("playing", tabs.getTabHost().getCurrentTabTag());
		assertEquals("play", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void anEmptyKeywordIsRefusedAndOneWithoutMatchesSaysSo() {
		// An empty keyword starts nothing and sets the alert_miss_input error on the field
		// instead.
		assertNull(search(""));
		assertEquals(category.getString(R.string.alert_miss_input),
				((EditText) category.findViewById(R.id.txtKeyword)).getError().toString());
		ListView list = results(search("恐龙"));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(category.getString(R.string.list_is_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSearchEngineResultPlaysFromTheRealAddressOnItsPage() throws Exception {
		// With "[]" as the no-match answer, the search continues to the engine started here, whose
		// hits carry the engine's download links and speed 3.
		story.setNoMatch("[]");
		story.startSearchEngine();
		ListView list = results(search("三"));
		TabSearch search = (TabSearch) list.getContext();
		assertEquals(2, list.getAdapter().getCount());
		MediaEntity pigs = (MediaEntity) list.getAdapter().getItem(0);
		assertEquals("三只小猪|童话|http://mp3.sogou.com/down?id=0|3", pigs.title + "|" + pigs.author + "|" + pigs.url + "|" + pigs.speed);
		StoryApplication app = StoryApplication.getInstance();
		// Clears the service intents sent so far, so the null check below sees only what the
		// failing click sent.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		shadowOf(list).performItemClick(1); // 三个和尚: its page has no link
		String gone = "播放失败，该媒体来源于搜索引擎，可能已经过时失效";
		waitFor(() -> gone.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(search.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		// The first hit's page links to story 203 on the story server. Registering media info for
		// that address lets PlayerService prepare it, and reading the engine's private MediaPlayer
		// shows it plays the page's address rather than the listed link.
		String real = "http://" + story.host() + "/story/203.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(real), new ShadowMediaPlayer.MediaInfo(5000, 0));
		shadowOf(list).performItemClick(0);
		waitFor(search::isFinishing);
		assertEquals("playing", tabs.getTabHost().getCurrentTabTag());
		PlayerService service = Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		assertEquals(DataSource.toDataSource(real),
				shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mPlayerEngine"), "mMediaPlayer")).getDataSource());
		service.onDestroy();

		story.setNoMatch("{\"Code\":1,\"Message\":\"busy\"}"); // the server's error packet: the engine's results are still shown
		assertEquals(2, results(search("三")).getAdapter().getCount());
	}
}
