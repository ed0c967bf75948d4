/*
 * Fetches pages of ads from the ad server on the shared TaskRunner and reports back on the main
 * thread. requestAds posts a request event, then builds query parameters from the init params plus
 * format, tag, category, start and count, and parses the JSON reply into an AdListResponse. In a
 * successful page each ad is given this handler's tag, format and category and its list position
 * before delivery. Server errors, empty pages and I/O or JSON failures all end in onGotEof
 * instead.
 */
package com.brarofen.ads.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.legacy.util.SystemUtil;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.models.AdListResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequestHandler {

  public interface AdLoadListener {
    void onGotAds(List<Ad> ads, int start, int adCount);

    void onGotEof(String message, Throwable throwable);
  }

  private static final Gson GSON = new Gson();

  public final String adTag;
  public final String category;
  private final Ads.AdFormat adFormat;
  private final AdLoadListener listener;
  /**
   * Bound to the main looper, so listener callbacks run on the main thread whatever thread
   * requestAds ran on.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  public AdRequestHandler(Ads.AdFormat adFormat, String adTag, String category, AdLoadListener listener) {
    this.adFormat = adFormat;
    this.adTag = adTag;
    this.category = category;
    this.listener = listener;
  }

  // Asks the ad server for count ads of this format and tag from start; the listener hears on the main thread.
  public void requestAds(final int start, final int count) {
    // Posted on the caller's thread before the network work is queued.
    AdsEventBusHolder.eventBus.post(MuceActivityEvent.request(MuceActivityEvent.formatType(adFormat), adTag, start, count));
    TaskRunner.instance.execute(new Runnable() {
      @Override
      public void run() {
        // Copying keeps the puts below out of the shared initParams map.
        Map<String, String> params = new HashMap<String, String>(AdsEventBusHolder.initParams);
        params.put("format", adFormat.name());
        params.put("tag", adTag);
        params.put("category", category);
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        try {
          String json = Utils.httpGet(Utils.adServerUrl(AdsEventBusHolder.appContext, "/ads",
              SystemUtil.buildCommonParams(AdsEventBusHolder.appContext, params)));
          AdListResponse response = GSON.fromJson(json, AdListResponse.class);
          // Server errors win over ads: the first error's message is reported even if ads came
          // too. A null response, which Gson gives for an empty body, counts as no more ads.
          if (response != null && response.errors != null && response.errors.length > 0) {
            answerEof(response.errors[0].msg, null);
          } else if (response == null || response.ads == null || response.ads.isEmpty()) {
            answerEof("no more ads", null);
          } else {
            for (int i = 0; i < response.ads.size(); i++) {
              Ad ad = response.ads.get(i);
              ad.tag = adTag;
              ad.adFormat = adFormat;
              ad.category = category;
              // The position is absolute, e.g. start 20 with three ads gives 20, 21, 22.
              ad.posInList = start + i;
            }
            answerAds(response.ads, start);
          }
        } catch (IOException | JsonParseException e) {
          answerEof(e.toString(), e);
        }
      }
    });
  }

  private void answerAds(final List<Ad> ads, final int start) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The count passed on is the number of ads actually received, which can be fewer than
        // requested.
        listener.onGotAds(ads, start, ads.size());
      }
    });
  }

  private void answerEof(final String message, final Throwable throwable) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onGotEof(message, throwable);
      }
    });
  }
}
