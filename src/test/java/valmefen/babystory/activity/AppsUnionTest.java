/*
 * Robolectric tests for the AppsUnion app list, the bird button on each tab, WebBrower and the
 * Welcome1 splash, all against the local story server. The list test checks that an icon is
 * downloaded once into the picture cache and then reused. It also checks that tapping an entry
 * opens its APK URL.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.android.babystory.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import valmefen.babystory.StandIns;
import valmefen.babystory.entity.AppEntity;
import valmefen.babystory.util.Utility;

public class AppsUnionTest extends StandIns {
	private static boolean fetched(ImageView v) {
		// An icon counts as fetched only when a bitmap of the server image's 16-pixel width is
		// set.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 16;
	}

	@Test
	public void listsTheAppsWithIconsFetchedOnceAndOpensOne() {
		AppsUnion a = Robolectric.buildActivity(AppsUnion.class).setup().get();
		ListView list = a.findViewById(R.id.listView1);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("宝宝儿歌", ((TextView) list.getChildAt(0).findViewById(R.id.labTitle)).getText());
		ImageView icon = list.getChildAt(1).findViewById(R.id.imgIcon);
		File pic = new File(Utility.PIC_CACHE_DIR + "app2.png");
		waitFor(() -> fetched(icon) && pic.length() > 0);
		// Setting an old modification time lets the later check prove the cached file was not
		// rewritten.
		pic.setLastModified(1000);
		// Asking the adapter for a fresh row makes it load the icon again, this time from the
		// cache.
		ImageView again = ((BaseAdapter) list.getAdapter()).getView(1, null, list).findViewById(R.id.imgIcon);
		waitFor(() -> fetched(again));
		assertEquals(1000, pic.lastModified());
		shadowOf(list).performItemClick(1);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://" + story.host() + "/apk/shizi.apk"), view.getData());
		assertEquals("宝宝识字", ((AppEntity) list.getAdapter().getItem(1)).Name);
	}

	@Test
	public void withoutTheServerTheNetworkErrorIsShown() {
		story.stop();
		AppsUnion a = Robolectric.buildActivity(AppsUnion.class).setup().get();
		// The network-error toast appears asynchronously after the failed request.
		waitFor(() -> a.getString(R.string.error_NetWorkErr).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ListView) a.findViewById(R.id.listView1)).getAdapter());
	}

	@Test
	public void everyTabsBirdOpensAppsUnionWhileAdsAreOff() throws Exception {
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		Intent search = new Intent(tabs, TabSearch.class).putExtra("Keyword", "小红帽");
		Activity tab = null;
		for (Intent i : new Intent[] { new Intent(tabs, TabPlaying.class), new Intent(tabs, TabCategory.class),
				new Intent(tabs, TabFavorite.class), new Intent(tabs, TabSetting.class), search }) {
			// Each tab is started as a child of MainTabs from the class named in its intent.
			tab = startChild(tabs, (Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
			tab.findViewById(R.id.btnBird).performClick();
			Intent next;
			// A tap may start several activities, so the loop drains started intents until it
			// reaches AppsUnion or runs out.
			while ((next = shadowOf(tab).getNextStartedActivity()) != null && !next.getComponent().getClassName().equals(AppsUnion.class.getName())) {
			}
			assertNotNull(i.getComponent().getClassName(), next);
		}
		ListView found = tab.findViewById(R.id.listView1);
		waitFor(() -> found.getAdapter() != null); // the search is answered: no search-engine fallback
	}

	@Test
	public void webBrowerShowsThePageAndTitleItIsGivenAndWelcome1ItsSplash() {
		String url = "http://" + story.host() + "/page/vote.html";
		WebBrower w = Robolectric.buildActivity(WebBrower.class, new Intent().putExtra("url", url)
				.putExtra("Title", "投票").putExtra("InZoom", true)).setup().get();
		assertEquals("投票", ((TextView) w.findViewById(R.id.labTitle)).getText());
		WebView web = w.findViewById(R.id.webView1);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// InZoom true turns on the WebView's built-in zoom controls.
		assertTrue(web.getSettings().getBuiltInZoomControls());
		w.findViewById(R.id.btnBack).performClick();
		assertTrue(w.isFinishing());

		Welcome1 splash = Robolectric.buildActivity(Welcome1.class).setup().get();
		assertEquals(R.drawable.bg_welcome, shadowOf(((ImageView) splash.findViewById(R.id.ivwelcme)).getDrawable()).getCreatedFromResId());
		// Once the splash's counter reaches 20, it must still be open and must not have started
		// anything.
		waitFor(() -> Welcome1.idx >= 20);
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
