/*
 * Process-wide static state shared across the SDK: the event bus, contexts, ids, the fetched
 * config and shared helpers. init(Context) sets up the session id and the Picasso,
 * download-manager and bid-tracker instances. init(Context, appId, appKey) records the app
 * credentials. Each field stays null until the init that sets it has run, so callers such as
 * ClickTracker need the first init before use.
 */
package com.brarofen.ads.sdk;

import android.content.Context;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.squareup.picasso.Picasso;
import com.brarofen.ads.sdk.download.InMemoryAppDownloadManager;
import com.brarofen.ads.sdk.models.AdConfig;
import com.brarofen.ads.sdk.utils.BidTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdsEventBusHolder {
  // events are posted from worker threads too
  public static final Bus eventBus = new Bus(ThreadEnforcer.ANY);

  public static Context context;
  public static Context appContext;
  public static String pid;
  public static String mediaPid;
  public static String sessionId;
  public static final Map<String, String> initParams = new HashMap<String, String>();
  public static final Map<String, String> extraLogParams = new HashMap<String, String>();
  public static AdConfig adConfig;
  public static InMemoryAppDownloadManager downloadManager;
  public static Picasso picasso;
  public static BidTracker bidTracker;

  /**
   * Both context fields get the application context, so the context passed in is not kept; each
   * call makes a new random session id and new helper instances.
   */
  public static void init(Context context) {
    appContext = context.getApplicationContext();
    AdsEventBusHolder.context = appContext;
    sessionId = UUID.randomUUID().toString();
    picasso = new Picasso.Builder(appContext).build();
    downloadManager = new InMemoryAppDownloadManager(appContext);
    bidTracker = new BidTracker();
  }

  /**
   * BannerConfigLoader copies initParams into its config request, so this call has to come before
   * a config load for app_id and app_key to be sent; a repeat call overwrites both keys.
   */
  public static void init(Context context, String appId, String appKey) {
    pid = appId;
    mediaPid = appId;
    initParams.put("app_id", appId);
    initParams.put("app_key", appKey);
  }
}
