/*
 * Drives the launch path under Robolectric. Welcome must finish and start MainTabs, which opens on
 * the playing tab and offers a newer version. Its TabPlaying child must then fill its list from
 * the server.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.valmefen.android.babystory.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import valmefen.babystory.StandIns;
import valmefen.babystory.entity.MediaEntity;

public class StartTest extends StandIns {
	@Test
	public void welcomeLeadsToMainTabsWhosePlayingTabListsTheHotStories() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// Welcome finishes on its own schedule, so the test polls for that first; MainTabs is then
		// built from the very intent Welcome started.
		waitFor(() -> welcome.isFinishing());
		Intent next = Shadows.shadowOf(welcome.getApplication()).getNextStartedActivity();
		assertEquals(MainTabs.class.getName(), next.getComponent().getClassName());

		// Clearing IgnoreUpdate keeps an earlier choice to skip a version from suppressing the
		// update dialog checked below.
		PreferenceManager.getDefaultSharedPreferences(welcome).edit().remove("IgnoreUpdate").commit();
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class, next).setup().get();
		assertEquals("playing", tabs.getTabHost().getCurrentTabTag());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(tabs.getString(R.string.Setting_version_foundnew), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		TabPlaying playing = startChild(tabs, TabPlaying.class, new Intent(tabs, TabPlaying.class));
		ListView list = playing.findViewById(R.id.listView1);
		// Header rows come before the stories, so data has arrived only when the count exceeds the
		// header count; with one header, the first story is at position 1.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		MediaEntity first = (MediaEntity) list.getAdapter().getItem(list.getHeaderViewsCount());
		assertTrue(first.title.length() > 0);
	}
}
