package com.brarofen.ads.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.events.MuceInitEvent;
import com.brarofen.ads.sdk.events.AdNoAdsFoundEvent;
import com.brarofen.ads.sdk.initsteps.SkippedPackages;
import com.squareup.otto.Subscribe;

import android.content.pm.PackageInfo;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AdServer;

import static org.robolectric.Shadows.shadowOf;
import static valmefen.babystory.StandIns.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerViewTest {
  private static AdServer server;

  @Before
  public void setUp() throws Exception {
    server = AdServer.start();
  }

  @After
  public void tearDown() {
    server.stop();
    SkippedPackages.packages.clear();
  }

  public static class InitListener {
    final CountDownLatch done = new CountDownLatch(1);

    @Subscribe
    public void onInit(MuceInitEvent event) {
      done.countDown();
    }
  }

  private static void initAds() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AdServerHost", server.host()).commit();
    InitListener listener = new InitListener();
    AdsEventBusHolder.eventBus.register(listener);
    Ads.init(app, "babystory", "babystorykey");
    assertTrue(listener.done.await(10, TimeUnit.SECONDS));
    AdsEventBusHolder.eventBus.unregister(listener);
  }

  private static BannerView banner(String tag) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BannerView banner = new BannerView(activity, tag);
    activity.setContentView(banner);
    return banner;
  }

  @Test
  public void showsTheFirstAdThenTurnsToTheNextAfterThePeriod() throws Exception {
    initAds();
    assertEquals(3000, AdsEventBusHolder.adConfig.bannerConfig.get("banner").period);

    BannerView banner = banner("banner");

    assertEquals("儿歌大全", waitForTitle(banner, "儿歌大全"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
    assertEquals("儿歌大全", title(banner));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals("识字卡片", waitForTitle(banner, "识字卡片"));
    assertTrue(server.impressions().contains("com.example.ads.erge"));
  }

  @Test
  public void skipsTheAdOfAnInstalledAppAndPostsNoAdsFoundWithoutAds() throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.ads.erge";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    initAds();
    assertEquals("识字卡片", waitForTitle(banner("banner"), "识字卡片"));

    List<AdNoAdsFoundEvent> none = new CopyOnWriteArrayList<>();
    Object listener = new Object() {
      @Subscribe
      public void on(AdNoAdsFoundEvent e) {
        none.add(e);
      }
    };
    AdsEventBusHolder.eventBus.register(listener);
    banner("banner_empty");
    waitFor(() -> !none.isEmpty());
    AdsEventBusHolder.eventBus.unregister(listener);
    assertEquals("banner_empty", none.get(0).tag);
  }

  private static String title(BannerView banner) {
    return banner.getCurrentView() == null ? null
        : ((TextView) banner.getCurrentView().findViewById(R.id.wdj_ad_title)).getText().toString();
  }

  private static String waitForTitle(BannerView banner, String expected) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!expected.equals(title(banner)) && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return title(banner);
  }
}
