/*
 * Handles a tap on an ad by first posting a MuceActivityEvent with the action, the tap coordinates
 * and the banner flag, then starting the APK download through the shared download manager;
 * performClick uses ACTION_DOWNLOAD.
 */
package com.brarofen.ads.sdk.utils;

import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.models.Ad;

public class ClickTracker {

  public static void performClick(Ad ad, int x, int y, boolean isBanner) {
    performClickWithAction(ad, x, y, isBanner, MuceActivityEvent.ACTION_DOWNLOAD);
  }

  public static void performClickWithAction(Ad ad, int x, int y, boolean isBanner, int action) {
    AdsEventBusHolder.eventBus.post(MuceActivityEvent.actionEventForAd(ad, action, x, y, isBanner));
    AdsEventBusHolder.downloadManager.download(ad);
  }
}
