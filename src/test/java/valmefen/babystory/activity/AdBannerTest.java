/*
 * Tests the banner strip on TabPlaying, hosted as a tab of MainTabs, against the local story
 * server. The unexpired ads rotate every five seconds together with their indicator, and a tap
 * opens WebBrower. The server's answer is kept, so the banner still fills when the server is down.
 */
package valmefen.babystory.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valmefen.android.babystory.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import valmefen.babystory.StandIns;
import valmefen.babystory.entity.ADEntity;
import valmefen.babystory.util.Utility;
import valmefen.babystory.util.Wind;

public class AdBannerTest extends StandIns {
	@After
	public void adsOff() {
		// isshow is static, so resetting it stops one test's ad setting from leaking into the
		// next.
		Wind.isshow = 0;
	}

	private TabPlaying start() {
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		TabPlaying playing = startChild(tabs, TabPlaying.class, new Intent(tabs, TabPlaying.class));
		// The banner is fetched in the background and becomes visible only once ads arrive.
		waitFor(() -> playing.findViewById(R.id.linearBanner).getVisibility() == View.VISIBLE);
		return playing;
	}

	private static List<String> titles(ViewFlow flow) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < flow.getViewsCount(); i++) {
			titles.add(((ADEntity) flow.getAdapter().getItem(i)).Title);
		}
		return titles;
	}

	@Test
	public void theUnexpiredAdsTurnWithTheIndicatorAndATapOpensWebBrower() {
		TabPlaying playing = start();
		ViewFlow flow = playing.findViewById(R.id.viewflow);
		CircleFlowIndicator indicator = playing.findViewById(R.id.viewflowindic);
		assertEquals(List.of("新故事上架", "最受欢迎的故事投票"), titles(flow));
		assertEquals(0, flow.getSelectedItemPosition());
		assertEquals(0, indicator.getCurrentPosition());
		// Advancing the main looper clock by five seconds moves both the flow and the indicator
		// from item 0 to item 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, flow.getSelectedItemPosition());
		assertEquals(1, indicator.getCurrentPosition());

		flow.getSelectedView().performClick();
		Intent web = shadowOf(playing.getApplication()).getNextStartedActivity();
		assertEquals(WebBrower.class.getName(), web.getComponent().getClassName());
		assertEquals("http://" + story.host() + "/page/vote.html", web.getStringExtra("url"));
		assertEquals("最受欢迎的故事投票", web.getStringExtra("Title"));
		assertTrue(web.getBooleanExtra("InZoom", false));

		// Another five seconds wraps from the last item back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, flow.getSelectedItemPosition());
		assertEquals(0, indicator.getCurrentPosition());
	}

	@Test
	public void theAnswerIsKeptAndShownWithTheServerDown() {
		// The server's OpenAD of 1 must end up in Wind.isshow.
		story.setOpenAD(1);
		TabPlaying playing = start();
		assertEquals(1, Wind.isshow);
		assertEquals("我在用宝宝故事，给孩子听故事真方便！", Utility.getSmsTextt(playing));
		assertEquals("http://" + story.host() + "/page/about.html", Utility.getAboutAus(playing));

		story.stop();
		// A second start with the server stopped must rebuild the same banner from the saved
		// answer.
		TabPlaying offline = start();
		assertEquals(List.of("新故事上架", "最受欢迎的故事投票"), titles(offline.findViewById(R.id.viewflow)));
	}
}
