package valmefen.babystory.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.*;

import com.brarofen.ads.sdk.*;
import com.brarofen.ads.sdk.events.MuceInitEvent;
import com.brarofen.ads.sdk.initsteps.SkippedPackages;
import com.brarofen.ads.sdk.legacy.log.LogReporterProvider;
import com.brarofen.ads.sdk.ui.InterstitialView;
import com.squareup.otto.Subscribe;
import com.valmefen.android.babystory.R.id;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import valmefen.babystory.StandIns;
import valmefen.babystory.activity.*;

public class WindTest extends StandIns {
	final AtomicInteger inits = new AtomicInteger();
	TabPlaying playing;

	@Subscribe
	public void onInit(MuceInitEvent e) {
		inits.incrementAndGet();
	}

	@Before
	public void reset() {
		ReflectionHelpers.setStaticField(Wind.class, "inited", false);
		ReflectionHelpers.setStaticField(Wind.class, "noInterstitialAds", false);
		Wind.isshow = 0;
		((Map<?, ?>) ReflectionHelpers.getStaticField(InterstitialView.class, "indexByTag")).clear();
		ReflectionHelpers.setStaticField(LogReporterProvider.class, "instance", null);
		AdsEventBusHolder.eventBus.register(this);
	}

	@After
	public void unregister() {
		AdsEventBusHolder.eventBus.unregister(this);
	}

	void start(int openAD) {
		story.setOpenAD(openAD);
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		playing = startChild(tabs, TabPlaying.class, new Intent(tabs, TabPlaying.class));
		waitFor(() -> playing.findViewById(id.linearBanner).isShown() && inits.get() == openAD);
	}

	Dialog bird() {
		playing.findViewById(id.btnBird).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static String title(Dialog dialog) {
		waitFor(() -> !dialog.isShowing() || title(dialog.getWindow().getDecorView()).length() > 0);
		return title(dialog.getWindow().getDecorView());
	}

	static String title(android.view.View v) {
		return ((TextView) v.findViewById(R.id.wdj_ad_title)).getText().toString();
	}

	void assertAppsUnion() {
		Intent next = shadowOf(playing.getApplication()).getNextStartedActivity();
		assertEquals(AppsUnion.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void openADInitsTheSdkOnceAndTheBirdShowsTheInterstitialTillClosed() {
		start(1);
		assertEquals(3000, AdsEventBusHolder.adConfig.bannerConfig.get("banner").period);
		assertTrue(SkippedPackages.packages.contains(playing.getPackageName()));
		waitFor(() -> ads.logUploads().toString().contains("\"Init\""));
		Wind.Loaddata(playing);
		Dialog dialog = bird();
		assertEquals("睡前故事", title(dialog));
		dialog.findViewById(R.id.wdj_ad_close).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, inits.get());
	}

	@Test
	public void aFavoriteShowsItTooAndTheCapStopsItTillItExpires() {
		start(1);
		ListView list = playing.findViewById(id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(id.btnLove).performClick();
		assertEquals("睡前故事", title(ShadowDialog.getLatestDialog()));
		assertEquals("数学乐园", title(bird()));
		assertEquals("睡前故事", title(bird()));
		assertEquals("数学乐园", title(bird()));
		// each bid was shown cap (2) times: the next dialog closes with no ad, then the bird opens AppsUnion
		assertEquals("", title(bird()));
		bird();
		assertAppsUnion();
		AdsEventBusHolder.adConfig.frequencyCaps.interstitial.expiredTime = System.currentTimeMillis();
		assertEquals("睡前故事", title(bird()));
	}

	@Test
	public void withOpenADOffTheBirdOpensAppsUnion() {
		start(0);
		bird();
		assertAppsUnion();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
