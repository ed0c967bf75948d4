/*
 * Robolectric tests of the ad SDK against a local AdServer whose host is stored in the
 * AdServerHost preference. Before each test, the SDK's static log reporter, device id and blocked
 * packages are reset. The test then subscribes itself to the SDK event bus, so every posted event
 * lands in events, and initializes the SDK before waiting for its init event. The tests tap
 * banners and install dialogs and send package broadcasts. They then check the recorded
 * DownloadEvents, notifications, started intents and uploaded logs.
 */
package com.brarofen.ads.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valmefen.babystory.StandIns.waitFor;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brarofen.ads.sdk.download.*;
import com.brarofen.ads.sdk.events.*;
import com.brarofen.ads.sdk.initsteps.BlockedPackages;
import com.brarofen.ads.sdk.legacy.log.LogReporterProvider;
import com.brarofen.ads.sdk.legacy.util.UDIDUtil;
import com.brarofen.ads.sdk.ui.BannerView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsSdkTest {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Copy-on-write because events may be appended from other threads while the test thread filters
   * the list.
   */
  final List<Object> events = new CopyOnWriteArrayList<>();
  AdServer server;

  /**
   * Subscribing to Object records every event type posted on the bus.
   */
  @Subscribe
  public void on(Object e) {
    events.add(e);
  }

  @Before
  public void init() throws Exception {
    server = start();
    // Clearing these statics undoes values cached by an earlier test in the same JVM.
    ReflectionHelpers.setStaticField(LogReporterProvider.class, "instance", null);
    ReflectionHelpers.setStaticField(UDIDUtil.class, "udid", null);
    BlockedPackages.packages.clear();
    AdsEventBusHolder.eventBus.register(this);
    Ads.init(app, "babystory", "babystorykey");
    // Init runs asynchronously; waiting for its event makes later requests see a ready SDK.
    waitFor(() -> !of(MuceInitEvent.class).isEmpty());
  }

  @After
  public void stop() {
    AdsEventBusHolder.eventBus.unregister(this);
    server.stop();
  }

  AdServer start() throws Exception {
    AdServer s = AdServer.start();
    // commit rather than apply, so the host is stored before Ads.init or a loader reads it.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AdServerHost", s.host()).commit();
    return s;
  }

  <T> List<T> of(Class<T> c) {
    return events.stream().filter(c::isInstance).map(c::cast).collect(Collectors.toList());
  }

  static String title(View v) {
    return ((TextView) v.findViewById(R.id.wdj_ad_title)).getText().toString();
  }

  BannerView banner() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BannerView banner = new BannerView(activity, "banner");
    activity.setContentView(banner);
    // The banner fills its first view only after its ads arrive in the background.
    waitFor(() -> banner.getCurrentView() != null);
    return banner;
  }

  Dialog tap(BannerView banner) {
    banner.performClick();
    // Tapping a banner opens its detail dialog, which is then the latest dialog.
    return ShadowDialog.getLatestDialog();
  }

  DownloadEvent last() {
    // Waits for a completed or failed download, then returns the last recorded event.
    waitFor(() -> of(DownloadEvent.class).stream().anyMatch(e -> e.complete || e.errorMsg != null));
    List<DownloadEvent> d = of(DownloadEvent.class);
    return d.get(d.size() - 1);
  }

  @Test
  public void installDownloadsTheApkWithItsNotificationAndOpensTheInstaller() throws Exception {
    // Delaying the APK response keeps the download running long enough to see an in-progress
    // notification.
    server.setApkDelay(100);
    Dialog dialog = tap(banner());
    assertEquals("儿歌大全", title(dialog.getWindow().getDecorView()));
    dialog.findViewById(R.id.wdj_ad_install).performClick();
    assertFalse(dialog.isShowing());
    // Robolectric does not run started services, so the download service is built and started by
    // hand from the recorded intent.
    Robolectric.buildService(AppDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
    Bundle running = shadowOf(nm).getAllNotifications().get(0).extras;
    assertEquals("儿歌大全", running.getCharSequence("android.title").toString());
    // Determinate progress under 100 shows the notification was caught mid-download.
    assertTrue(running.getInt("android.progress") < 100 && !running.getBoolean("android.progressIndeterminate"));
    DownloadEvent finish = last();
    List<DownloadEvent> d = of(DownloadEvent.class);
    // Expected order: a start event first, then a running event with a positive percent, and
    // completion last.
    assertTrue(finish.complete && d.get(0).start && d.get(1).running && d.get(1).percent > 0);
    File apk = InMemoryAppDownloadManager.getDownloadFile(finish.ad.md5);
    assertEquals(307200, apk.length());
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + "content://com.valmefen.android.babystory.wdj_apks/" + apk.getName(), view.getAction() + view.getData());
    assertEquals(new File(app.getFilesDir(), "wdj_adnetwork"), apk.getParentFile()); // no other app can replace it
    assertEquals(307200, app.getContentResolver().openInputStream(view.getData()).readAllBytes().length);
    // progressMax falling to 0 means the notification has left its progress state after
    // completion.
    waitFor(() -> shadowOf(nm).getAllNotifications().get(0).extras.getInt("android.progressMax") == 0);
  }

  @Test
  public void cancelAndAFailedDownloadArePostedAndStoredEventsGoWithTheNextRealTimeOne() throws Exception {
    waitFor(() -> !server.logUploads().isEmpty());
    BannerView banner = banner();
    Dialog dialog = tap(banner);
    dialog.findViewById(R.id.wdj_ad_cancel).performClick();
    assertFalse(dialog.isShowing());
    // With the server stopped, the next install request fails with a connect error.
    server.stop();
    tap(banner).findViewById(R.id.wdj_ad_install).performClick();
    assertTrue(last().errorMsg.contains("Connect"));
    server = start();
    // Posting a real-time event makes the SDK send it along with the events stored while the
    // server was down.
    AdsEventBusHolder.eventBus.post(new MuceBaseEvent("Flush", true) {});
    waitFor(() -> server.logUploads().toString().contains("Flush"));
    // Each space-separated fragment must appear somewhere in the uploaded logs.
    for (String e : "ad_request\":\"0 ad_request\":\"2 ad_action\":\"5 ad_download\":\"3".split(" ")) {
      assertTrue(e, server.logUploads().toString().contains(e));
    }
  }

  @Test
  public void anInstalledAdGetsAShortcutAndIsNoLongerOfferedTillRemoved() {
    banner().getCurrentView().findViewById(R.id.wdj_ad_action).performClick();
    assertTrue(last().complete);
    PackageInfo info = new PackageInfo();
    info.applicationInfo = new ApplicationInfo();
    info.packageName = info.applicationInfo.packageName = "com.example.ads.erge";
    info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
    // Installing through the shadow package manager and then broadcasting PACKAGE_ADDED makes the
    // ad's package look installed.
    shadowOf(app.getPackageManager()).installPackage(info);
    Uri pkg = Uri.parse("package:" + info.packageName);
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, pkg));
    // The installed ad is no longer offered, so a new banner shows the next ad.
    assertEquals("识字卡片", title(banner().getCurrentView()));
    assertTrue(last().installed);
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("INSTALL_SHORTCUT")
        && "儿歌大全".equals(i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))));
    // Once the package is removed, the first ad is offered again.
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, pkg));
    assertEquals("儿歌大全", title(banner().getCurrentView()));
  }

  @Test
  public void theDeviceIdIsMadeOnceAndKeptAfterARestart() throws Exception {
    String id = UDIDUtil.getUdid(app);
    waitFor(() -> id.equals(PreferenceManager.getDefaultSharedPreferences(app).getString("udid", null)));
    // Clearing the cached id forces a reload, which must return the same value.
    ReflectionHelpers.setStaticField(UDIDUtil.class, "udid", null);
    assertEquals(id, UDIDUtil.getUdid(app));
    File file = new File("/data/local/tmp/.wdj_config/.udid");
    // The file copy is checked only when this environment has it.
    if (file.isFile()) {
      assertEquals(id, Files.readString(file.toPath()));
    }
  }
}
