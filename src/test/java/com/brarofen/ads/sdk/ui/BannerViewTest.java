package com.brarofen.ads.sdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valmefen.babystory.StandIns.waitFor;

import android.app.*;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.brarofen.ads.sdk.*;
import com.brarofen.ads.sdk.events.*;
import com.brarofen.ads.sdk.initsteps.SkippedPackages;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerViewTest {
  private final List<Object> events = new CopyOnWriteArrayList<>();
  private AdServer server;

  @Subscribe
  public void on(Object event) {
    events.add(event);
  }

  @Before
  public void setUp() throws Exception {
    server = AdServer.start();
    AdsEventBusHolder.eventBus.register(this);
  }

  @After
  public void tearDown() {
    AdsEventBusHolder.eventBus.unregister(this);
    server.stop();
    // SkippedPackages is static, so an app installed in one test would otherwise skip ads in the
    // next.
    SkippedPackages.packages.clear();
  }

  private void initAds() {
    Application app = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AdServerHost", server.host()).commit();
    Ads.init(app, "babystory", "babystorykey");
    // Banners are created only after init finishes, so that their first request has a config.
    waitFor(() -> events.stream().anyMatch(e -> e instanceof MuceInitEvent));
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
    // The period is in milliseconds.
    assertEquals(3000, AdsEventBusHolder.adConfig.bannerConfig.get("banner").period);

    BannerView banner = banner("banner");
    assertEquals("儿歌大全", waitForTitle(banner, "儿歌大全"));
    // After 2900 ms, still short of the 3000 ms period, the first ad must still be showing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
    assertEquals("儿歌大全", title(banner));
    // A further 200 ms makes 3100 ms, past the period, so the next ad turns in.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals("识字卡片", waitForTitle(banner, "识字卡片"));
    // The first ad's impression is reported under its package name.
    assertTrue(server.impressions().contains("com.example.ads.erge"));
  }

  @Test
  public void skipsTheAdOfAnInstalledAppAndPostsNoAdsFoundWithoutAds() throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.ads.erge";
    // The app is installed before init, so the SDK skips its ad from the first request.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    initAds();
    assertEquals("识字卡片", waitForTitle(banner("banner"), "识字卡片"));
    // A tag that has no ads must post AdNoAdsFoundEvent carrying that tag.
    banner("banner_empty");
    waitFor(() -> events.stream().anyMatch(e -> e instanceof AdNoAdsFoundEvent && ((AdNoAdsFoundEvent) e).tag.equals("banner_empty")));
  }

  @Test
  public void showsAdsWithoutThePhoneStatePermission() throws Exception {
    // Ads must still load when READ_PHONE_STATE is refused.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
    initAds();
    assertEquals("儿歌大全", waitForTitle(banner("banner"), "儿歌大全"));
  }

  private static String title(BannerView banner) {
    // getCurrentView is null until the first ad arrives.
    return banner.getCurrentView() == null ? null
        : ((TextView) banner.getCurrentView().findViewById(R.id.wdj_ad_title)).getText().toString();
  }

  private static String waitForTitle(BannerView banner, String expected) throws InterruptedException {
    // The wait is capped at 10 s; the current title is returned even on timeout, so the assertion
    // shows what was actually displayed.
    long end = System.currentTimeMillis() + 10000;
    while (!expected.equals(title(banner)) && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      // Sleeping gives the SDK's real background threads time to deliver.
      Thread.sleep(20);
    }
    return title(banner);
  }
}
