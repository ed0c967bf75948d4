/*
 * markShown counts shows per bid id in memory, and canShow compares that count with the
 * interstitial cap in the current AdsEventBusHolder.adConfig. Both methods lock the tracker.
 * Counts are not persisted, so each process starts from zero.
 */
package com.brarofen.ads.sdk.utils;

import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.models.AdConfig;
import com.brarofen.ads.sdk.models.FrequencyCap;

import java.util.HashMap;
import java.util.Map;

// The interstitial frequency cap: at most cap shows of a bid until the cap's expiredTime.
public class BidTracker {
  private final Map<Integer, Integer> shownCounts = new HashMap<>();

  public synchronized void markShown(Integer bidId) {
    if (bidId != null) {
      Integer count = shownCounts.get(bidId);
      // A null id is not counted.
      shownCounts.put(bidId, count == null ? 1 : count + 1);
    }
  }

  public synchronized boolean canShow(Integer bidId) {
    AdConfig config = AdsEventBusHolder.adConfig;
    FrequencyCap cap = config == null || config.frequencyCaps == null ? null : config.frequencyCaps.interstitial;
    // Any missing piece lets the ad show: a null id, no config or cap, a cap of zero or less, or a
    // time at or past expiredTime.
    if (bidId == null || cap == null || cap.cap <= 0 || System.currentTimeMillis() >= cap.expiredTime) {
      return true;
    }
    Integer count = shownCounts.get(bidId);
    // e.g. with a cap of 3, counts 0, 1 and 2 allow a show, and a count of 3 blocks the bid until
    // expiredTime.
    return count == null || count < cap.cap;
  }
}
