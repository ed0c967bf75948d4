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
import com.squareup.otto.Subscribe;

import java.time.Duration;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerViewTest {
  private AdServer server;

  @Before
  public void setUp() throws Exception {
    server = AdServer.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  public static class InitListener {
    final CountDownLatch done = new CountDownLatch(1);

    @Subscribe
    public void onInit(MuceInitEvent event) {
      done.countDown();
    }
  }

  @Test
  public void showsTheFirstAdThenTurnsToTheNextAfterThePeriod() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AdServerHost", server.host()).commit();
    InitListener listener = new InitListener();
    AdsEventBusHolder.eventBus.register(listener);
    Ads.init(app, "babystory", "babystorykey");
    assertTrue(listener.done.await(10, TimeUnit.SECONDS));
    AdsEventBusHolder.eventBus.unregister(listener);
    assertEquals(3000, AdsEventBusHolder.adConfig.bannerConfig.get("banner").period);

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BannerView banner = new BannerView(activity, "banner");
    activity.setContentView(banner);

    assertEquals("儿歌大全", waitForTitle(banner, "儿歌大全"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
    assertEquals("儿歌大全", title(banner));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals("识字卡片", waitForTitle(banner, "识字卡片"));
    assertTrue(server.impressions().contains("com.example.ads.erge"));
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
