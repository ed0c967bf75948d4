/*
 * Tests the playing tab, whose list shows the server's hot stories below one header row. The
 * header reloads the list, and after a failed load it offers a refresh. start() builds MainTabs
 * and TabPlaying and waits for more rows than the header. row() inflates fresh rows from the
 * adapter, so checks do not depend on layout. Other tests cover selecting a story, toggling
 * favorites stored in SQLite, reusing the kept list without a new request, and the two-step back
 * key.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.android.babystory.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import valmefen.babystory.StandIns;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.sqlite.DBPlayList;
import stubs.StoryServer;

public class TabPlayingTest extends StandIns {
	private MainTabs tabs;

	/**
	 * A count above 1 means at least one story has arrived besides the header.
	 */
	private TabPlaying start() {
		tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		TabPlaying playing = startChild(tabs, TabPlaying.class, new Intent(tabs, TabPlaying.class));
		ListView list = playing.findViewById(R.id.listView1);
		waitFor(() -> list.getCount() > 1);
		return playing;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// Starts past the headers, so index 0 of the result is the first story.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			titles.add(((MediaEntity) list.getItemAtPosition(i)).title);
		}
		return titles;
	}

	private static View row(ListView list, int i) {
		// Passing a null convertView inflates a new row from the adapter's current state; it works
		// before layout and for rows off screen.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	@Test
	public void listsTheHotStoriesInTheServersRankingAndTheHeaderReloadsThem() {
		TabPlaying playing = start();
		ListView list = playing.findViewById(R.id.listView1);
		List<String> ranking = List.of("白雪公主", "龟兔赛跑", "丑小鸭", "小马过河", "小兔子乖乖", "小红帽", "卖火柴的小女孩", "狼来了", "月亮船");
		assertEquals(ranking, titles(list));
		assertEquals("小红帽", ((TextView) row(list, 5).findViewById(R.id.labTitle)).getText().toString());
		// Keeping the old adapter lets the wait spot a reload. Clicking the header must send a
		// second GetHotStorys request and install a new adapter with the same ranking.
		Object before = list.getAdapter();
		list.getAdapter().getView(0, null, list).performClick();
		waitFor(() -> story.requests("GetHotStorys").size() == 2 && list.getAdapter() != before);
		assertEquals(ranking, titles(list));
	}

	@Test
	public void pickingAStoryMovesTheSelection() {
		for (int id : new int[] { 101, 102, 103, 104, 201, 202, 203, 301, 302 }) {
			String url = "http://" + story.host() + "/story/" + id + (id == 302 ? ".wma" : ".mp3");
			// MediaInfo(300000, 10) gives each URL a 300000 ms duration and a preparation delay of
			// 10, so ShadowMediaPlayer can prepare whichever story is played; id 302 is the .wma
			// one.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(300000, 10));
		}
		tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		TabPlaying playing = startChild(tabs, TabPlaying.class, new Intent(tabs, TabPlaying.class));
		ListView list = playing.findViewById(R.id.listView1);
		waitFor(() -> list.getCount() > 1);
		ServiceController<PlayerService> service = null;
		// Every intent the activity sent goes into one PlayerService, so playback state exists
		// before the click.
		for (Intent i; (i = shadowOf(playing.getApplication()).getNextStartedService()) != null;) {
			service = service == null ? Robolectric.buildService(PlayerService.class, i).create() : service.withIntent(i);
			service.startCommand(0, 1);
		}
		int header = list.getHeaderViewsCount();
		// Positions passed to the click include the header offset; after the looper idles, only
		// row 3 shows the playing icon.
		list.performItemClick(row(list, 3), 3 + header, 3 + header);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.imgMusic).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.imgMusic).getVisibility());
	}

	@Test
	public void theHeartAddsAndRemovesAFavoriteKeptInSqlite() {
		TabPlaying playing = start();
		ListView list = playing.findViewById(R.id.listView1);
		// Row 2 is the story with id 103; its heart stores it in playlist 1, which TabFavorite
		// then lists.
		row(list, 2).findViewById(R.id.btnLove).performClick();
		assertEquals("收藏 丑小鸭 成功", ShadowToast.getTextOfLatestToast());
		TabFavorite favorite = startChild(tabs, TabFavorite.class, new Intent(tabs, TabFavorite.class));
		ListView favorites = favorite.findViewById(R.id.listView1);
		assertEquals(1, favorites.getCount());
		assertEquals("丑小鸭", ((MediaEntity) favorites.getItemAtPosition(0)).title);
		List<MediaEntity> kept = new DBPlayList(playing).getPlayListDetail(1);
		assertEquals(103, kept.get(0).id);

		// A second press on the same heart removes it from SQLite and from the app's favorite set.
		row(list, 2).findViewById(R.id.btnLove).performClick();
		assertTrue(new DBPlayList(playing).getPlayListDetail(1).isEmpty());
		assertFalse(StoryApplication.getInstance().isFavorite(103));
	}

	@Test
	public void withTheServerDownTheHeaderOffersARefreshThatLoadsTheListOnceItAnswers() throws Exception {
		// With the server stopped, the list holds only the header, now showing the refresh prompt.
		// After restarting the server and storing its host in HttpServerHost, a header click loads
		// 9 stories plus the header, 10 rows.
		story.stop();
		tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		TabPlaying playing = startChild(tabs, TabPlaying.class, new Intent(tabs, TabPlaying.class));
		waitFor(() -> "网络连接失败，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
		ListView list = playing.findViewById(R.id.listView1);
		View header = list.getAdapter().getView(0, null, list);
		assertEquals(playing.getString(R.string.alert_refresh), ((TextView) header.findViewById(R.id.loading_msg_refresh)).getText().toString());
		assertEquals(1, list.getCount());

		story = StoryServer.start();
		PreferenceManager.getDefaultSharedPreferences(playing).edit().putString("HttpServerHost", story.host()).commit();
		header.performClick();
		waitFor(() -> list.getCount() == 10);
	}

	@Test
	public void aKeptHotListIsShownAtTheLastPositionWithoutAskingTheServer() {
		start();
		// After these calls the server is stopped, so a new request would fail. The new TabPlaying
		// must show the 10 kept rows with row 4 marked, and only one GetHotStorys request may
		// exist.
		StoryApplication.getInstance().getPlayerEngineInterface().openPlaylist(null);
		StoryApplication.getInstance().setLastPlaying(4);
		story.stop();
		TabPlaying playing = startChild(tabs, TabPlaying.class, new Intent(tabs, TabPlaying.class));
		ListView list = playing.findViewById(R.id.listView1);
		assertEquals(10, list.getCount());
		assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.imgMusic).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.imgMusic).getVisibility());
		assertEquals(1, story.requests("GetHotStorys").size());
	}

	@Test
	public void backOnceAsksAgainAndTwiceWithinTwoSecondsAsksToQuit() throws InterruptedException {
		TabPlaying playing = start();
		// Records the dialog already present so the test can show that neither of the next two
		// presses opens a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(playing.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		Thread.sleep(2100); // the app reads the wall clock
		// Once the window has passed, this press counts as a first press again; only the next one,
		// inside the window, opens the quit dialog.
		playing.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		playing.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		assertEquals("确定要退出宝宝故事吗？", shadowOf(quit).getMessage().toString());
	}
}
