/*
 * Starts the ads SDK without blocking the caller: init builds a fixed list of InitStep objects and
 * hands them to one background thread named ads-init. The steps run strictly one after another,
 * first every prepare and then every init with the app id and key. A step that throws is logged
 * under its class name, and the remaining steps still run. When both passes end, a MuceInitEvent
 * with the elapsed time goes out on the shared event bus.
 */
package com.brarofen.ads.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.brarofen.ads.sdk.events.MuceInitEvent;
import com.brarofen.ads.sdk.initsteps.AdnetworkInitStep;
import com.brarofen.ads.sdk.initsteps.BannerConfigStep;
import com.brarofen.ads.sdk.initsteps.BlockedPackages;
import com.brarofen.ads.sdk.initsteps.EventLogStep;
import com.brarofen.ads.sdk.initsteps.InitPackageEventCenter;
import com.brarofen.ads.sdk.initsteps.SdkInitStep;
import com.brarofen.ads.sdk.initsteps.SkippedPackages;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Ads {

  /**
   * The ad formats the SDK names; the constants are lower case, so their name() strings are lower
   * case too.
   */
  public enum AdFormat {
    appwall, list, interstitial, detail, confirm, banner
  }

  /**
   * A unit of SDK setup run by init; onPrepare takes only the context, and every step's onPrepare
   * has returned before any onInit is called.
   */
  public static abstract class InitStep {
    protected abstract void onInit(Context context, String appId, String appKey) throws Exception;

    protected abstract void onPrepare(Context context) throws Exception;
  }

  private static final String TAG = "Ads";

  // Runs every step's onPrepare, then every step's onInit, on a worker thread (the config comes over the network).
  public static void init(final Context context, final String appId, final String appKey) {
    // List order is run order in both passes, so a step's onInit runs only after the onInit of
    // every step before it has returned or thrown.
    final List<InitStep> steps = Arrays.asList(new SdkInitStep(), new AdnetworkInitStep(), new EventLogStep(),
        new BlockedPackages(), new SkippedPackages(), new InitPackageEventCenter(), new BannerConfigStep());
    new Thread(new Runnable() {
      @Override
      public void run() {
        long start = SystemClock.elapsedRealtime();
        for (InitStep step : steps) {
          try {
            step.onPrepare(context);
          } catch (Exception e) {
            Log.e(TAG, "prepare " + step.getClass().getSimpleName(), e);
          }
        }
        for (InitStep step : steps) {
          try {
            step.onInit(context, appId, appKey);
          } catch (Exception e) {
            Log.e(TAG, "init " + step.getClass().getSimpleName(), e);
          }
        }
        // The duration is wall time in milliseconds from elapsedRealtime, sent as a string; e.g. a
        // start at 1000 and an end at 1350 give "350". It is posted from the worker thread, which
        // the bus accepts.
        AdsEventBusHolder.eventBus.post(new MuceInitEvent(Collections.singletonMap("init_duration",
            Long.toString(SystemClock.elapsedRealtime() - start))));
      }
    }, "ads-init").start();
  }
}
