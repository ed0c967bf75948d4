package valmefen.babystory.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.R;
import com.valmefen.android.babystory.R.id;
import com.brarofen.ads.sdk.events.MuceInitEvent;
import com.brarofen.ads.sdk.initsteps.SkippedPackages;
import com.brarofen.ads.sdk.legacy.log.LogReporterProvider;
import com.brarofen.ads.sdk.ui.InterstitialView;
import com.squareup.otto.Subscribe;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import valmefen.babystory.StandIns;
import valmefen.babystory.activity.AppsUnion;
import valmefen.babystory.activity.MainTabs;
import valmefen.babystory.activity.TabPlaying;

public class WindTest extends StandIns {
	final AtomicInteger inits = new AtomicInteger();
	static final int bird = id.btnBird;
	TabPlaying playing;

	@Subscribe
	public void onInit(MuceInitEvent e) {
		inits.incrementAndGet();
	}

	@Before
	public void reset() {
		for (String f : new String[] {"inited", "noInterstitialAds"}) {
			ReflectionHelpers.setStaticField(Wind.class, f, false);
		}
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
		waitFor(() -> playing.findViewById(id.linearBanner).isShown() && (openAD == 0 || inits.get() == 1));
	}

	void click(int id) {
		playing.findViewById(id).performClick();
	}

	Dialog bird() {
		click(bird);
		return shown();
	}

	static Dialog shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor(() -> title(dialog).length() > 0);
		return dialog;
	}

	static String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.wdj_ad_title)).getText().toString();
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
		assertEquals("睡前故事", title(shown()));
		assertEquals("数学乐园", title(bird()));
		assertEquals("睡前故事", title(bird()));
		assertEquals("数学乐园", title(bird()));
		// each bid shown cap (2) times: the next dialog closes with no ad, then the bird opens AppsUnion
		click(bird);
		Dialog none = ShadowDialog.getLatestDialog();
		waitFor(() -> !none.isShowing());
		assertEquals("", title(none));
		click(bird);
		assertEquals(AppsUnion.class.getName(), shadowOf(playing.getApplication()).getNextStartedActivity().getComponent().getClassName());
		AdsEventBusHolder.adConfig.frequencyCaps.interstitial.expiredTime = System.currentTimeMillis();
		assertEquals("睡前故事", title(bird()));
	}

	@Test
	public void withOpenADOffTheBirdOpensAppsUnion() {
		start(0);
		click(bird);
		assertEquals(AppsUnion.class.getName(), shadowOf(playing.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
