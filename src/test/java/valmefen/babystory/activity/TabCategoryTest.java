/*
 * Walks the category tab's levels: a root grid, a subcategory grid, then a story list, each loaded
 * from the story server. open() sets the tabs and category fields, so it must run before view() or
 * pick(). Because grid levels reuse the same view id, each level is recognised by its first title.
 * The tests cover playing from a list, walking back up with the button and the back key, and
 * refreshing a cached list with its version. They also check that the cached grid is kept when the
 * server cannot be reached.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valmefen.android.babystory.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import valmefen.babystory.StandIns;
import valmefen.babystory.entity.CategoryEntity;
import valmefen.babystory.entity.MediaEntity;

public class TabCategoryTest extends StandIns {
	private MainTabs tabs;
	private TabCategory category;

	private void open() {
		tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		tabs.switchTab(R.id.radio_category);
		category = startChild(tabs, TabCategory.class, new Intent(tabs, TabCategory.class));
	}

	/**
	 * Waits until the view is visible, has items and shows the expected first title. Waiting on
	 * the title tells one grid level from the next, since both use gridView1.
	 */
	private AdapterView<?> view(int id, String first) {
		AdapterView<?> v = category.findViewById(id);
		waitFor(() -> v.getVisibility() == View.VISIBLE && v.getAdapter() != null && v.getAdapter().getCount() > 0
				&& first.equals(title(v.getAdapter().getItem(0))));
		return v;
	}

	/**
	 * Any item that is not a CategoryEntity is cast to MediaEntity, so a third item type would
	 * throw ClassCastException.
	 */
	private static String title(Object o) {
		return o instanceof CategoryEntity ? ((CategoryEntity) o).title : ((MediaEntity) o).title;
	}

	/**
	 * The click passes a null view with id equal to the position; the level it opens is then
	 * awaited by view id and first title.
	 */
	private AdapterView<?> pick(AdapterView<?> v, int position, int id, String first) {
		v.performItemClick(null, position, position);
		return view(id, first);
	}

	/**
	 * Every title gets a trailing comma, so two items give "a,b," and an empty adapter gives "".
	 */
	private String titles(AdapterView<?> v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			sb.append(title(v.getAdapter().getItem(i))).append(',');
		}
		return sb.toString();
	}

	@Test
	public void walksDownToAStoryAndPlaysTheListFromIt() {
		open();
		AdapterView<?> root = view(R.id.gridView1, "童话故事");
		assertEquals("童话故事,寓言故事,睡前故事,", titles(root));
		AdapterView<?> sub = pick(root, 0, R.id.gridView1, "格林童话");
		assertEquals("格林童话,安徒生童话,", titles(sub));
		AdapterView<?> stories = pick(sub, 1, R.id.listView1, "丑小鸭");
		assertEquals("丑小鸭,卖火柴的小女孩,", titles(stories));
		assertEquals("安徒生童话", ((TextView) category.findViewById(R.id.labTitle)).getText().toString());
		// Picking the second story loads the whole list as the playlist and selects that story. It
		// also switches to the playing tab and starts PlayerService with the play action.
		stories.performItemClick(null, 1, 1);
		StoryApplication app = StoryApplication.getInstance();
		assertEquals(stories.getAdapter().getItem(0), app.getPlaylist().getAllTracks().get(0));
		assertEquals("卖火柴的小女孩", app.getPlaylist().getSelectedTrack().title);
		assertEquals("playing", tabs.getTabHost().getCurrentTabTag());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
		assertEquals("play", service.getAction());
	}

	@Test
	public void backWalksUpToTheRootWhereItAsksToQuitAndASecondVisitKeepsTheCachedList() {
		open();
		AdapterView<?> sub = pick(view(R.id.gridView1, "童话故事"), 0, R.id.gridView1, "格林童话");
		pick(sub, 0, R.id.listView1, "小红帽");
		View back = category.findViewById(R.id.btnBack);
		back.performClick();
		sub = view(R.id.gridView1, "格林童话");
		assertEquals("童话故事", ((TextView) category.findViewById(R.id.labTitle)).getText().toString());
		// The back key, even with a null event, goes up one level just as the back button does.
		category.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AdapterView<?> root = view(R.id.gridView1, "童话故事");
		assertEquals(View.GONE, back.getVisibility());
		// At the root the button is GONE but still clickable here. The first press only shows the
		// press-again toast; the second opens the quit dialog.
		back.performClick();
		assertEquals(category.getString(R.string.alert_message_agan_exit), ShadowToast.getTextOfLatestToast());
		back.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		pick(root, 0, R.id.gridView1, "格林童话");
		AdapterView<?> stories = pick(sub, 0, R.id.listView1, "小红帽");
		// On the second visit the cached story list is checked in the background; the last
		// GetStorysWithNewVersion request with Id "11" must carry ver "4".
		waitFor(() -> category.asyncTaskRequestMedias.getStatus() == AsyncTask.Status.FINISHED);
		Map<String, String> last = story.requests("GetStorysWithNewVersion").stream()
				.filter(r -> "11".equals(r.get("Id"))).reduce((x, y) -> y).get();
		assertEquals("4", last.get("ver"));
		assertEquals("小红帽,白雪公主,", titles(stories));
	}

	@Test
	public void withoutTheServerTheCachedGridStaysAndTheErrorIsShown() {
		open();
		view(R.id.gridView1, "童话故事");
		// This host and port are expected to fail, so the second open() keeps the grid cached by
		// the first one and shows the network error toast.
		PreferenceManager.getDefaultSharedPreferences(category).edit().putString("HttpServerHost", "127.0.0.1:1").commit();
		open();
		AdapterView<?> root = view(R.id.gridView1, "童话故事");
		waitFor(() -> category.asyncTaskRequest.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(category.getString(R.string.error_NetWorkErr), ShadowToast.getTextOfLatestToast());
		assertEquals(3, root.getAdapter().getCount());
	}
}
