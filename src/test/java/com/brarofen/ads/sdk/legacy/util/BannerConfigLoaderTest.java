/*
 * Checks that BannerConfigLoader falls back to the copy saved in the wdj_ad_config preferences
 * when the server is unreachable, and leaves adConfig null once that copy is cleared.
 */
package com.brarofen.ads.sdk.legacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.preference.PreferenceManager;

import com.brarofen.ads.sdk.AdsEventBusHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerConfigLoaderTest {

  @Test
  public void withoutTheServerTheLastGoodConfigIsUsed() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AdServer server = AdServer.start();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AdServerHost", server.host()).commit();
    // A first load with the server up stores the saved copy.
    new BannerConfigLoader(app).load();
    server.stop();
    // Nulling adConfig means the assertions below see only what the offline load restored.
    AdsEventBusHolder.adConfig = null;

    new BannerConfigLoader(app).load();
    assertEquals(3, AdsEventBusHolder.adConfig.bannerConfig.get("banner").period);
    assertEquals(2, AdsEventBusHolder.adConfig.frequencyCaps.interstitial.cap);

    app.getSharedPreferences("wdj_ad_config", 0).edit().clear().commit();
    new BannerConfigLoader(app).load();
    assertNull(AdsEventBusHolder.adConfig);
  }
}
