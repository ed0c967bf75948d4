/*
 * Builds an "Activity" analytics event whose string parameters describe an ad request, a
 * presentation, a user action or a download step. The constructor records the ad's details and the
 * ad type. Each setter writes one key into a private map and returns this, so calls can be
 * chained. The static factories combine the constructor and setters for the common cases.
 */
package com.brarofen.ads.sdk.events;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.models.Ad;

import java.util.HashMap;
import java.util.Map;

public class MuceActivityEvent extends MuceBaseEvent {
  /**
   * Ad type codes, sent as ad_type; formatType maps ad formats onto these.
   */
  public static final int TYPE_WALL = 0;
  public static final int TYPE_INTERSTITIAL = 1;
  public static final int TYPE_INTERSTITIAL_NOT_FULLSCREEN = 2;
  public static final int TYPE_BANNER = 3;
  public static final int TYPE_SMARTVIEW = 4;
  public static final int TYPE_CONFIRM = 5;
  public static final int TYPE_DETAIL = 6;

  /**
   * Values for ad_request: a plain request, a presentation failure and a successful presentation.
   */
  public static final int REQUEST = 0;
  public static final int REQUEST_PRESENT_FAIL = 1;
  public static final int REQUEST_PRESENT = 2;

  /**
   * Values for ad_action, written by setAction.
   */
  public static final int ACTION_DOWNLOAD = 0;
  public static final int ACTION_CANCEL = 1;
  public static final int ACTION_VIEW_DETAIL = 2;
  public static final int ACTION_DOWNLOAD_IN_DETAIL = 3;
  public static final int ACTION_CANCEL_IN_DETAIL = 4;
  public static final int ACTION_CLOSE = 5;
  public static final int ACTION_OTHER_CLICK = 6;
  public static final int ACTION_SHOW_CONFIRM_DIALOG = 9;
  public static final int ACTION_DOWNLOAD_IN_CONFIRM = 10;
  public static final int ACTION_SWITCH_TO_GAME = 11;
  public static final int ACTION_SWITCH_TO_APP = 12;

  /**
   * Values for ad_download, written by setDownload.
   */
  public static final int DOWNLOAD_START = 1;
  public static final int DOWNLOAD_FINISHED = 2;
  public static final int DOWNLOAD_FAILED = 3;
  public static final int DOWNLOAD_RETRY = 4;
  public static final int DOWNLOAD_RESUME = 5;
  public static final int DOWNLOAD_INSTALLED = 6;

  /**
   * Per-event parameters; each setter overwrites any earlier value for its key.
   */
  private final Map<String, String> params = new HashMap<String, String>();

  /**
   * A null ad skips every ad_* detail and sets is_banner to "0", which the request factories rely
   * on. is_house_ad is "1" when the ad has no bidId, and numbers are stored as decimal text, so
   * posInList 3 becomes ad_rank "3".
   */
  public MuceActivityEvent(Ad ad, int adType) {
    super("Activity", false);

    if (ad != null) {
      params.put("ad_pn", ad.packageName);
      params.put("is_house_ad", ad.bidId == null ? "1" : "0");
      params.put("ad_rank", Integer.toString(ad.posInList));
      params.put("ad_apk_size", Integer.toString(ad.appsize));
      params.put("ad_category", ad.category);
    }
    params.put("ad_type", Integer.toString(adType));
    // is_banner is "1" only for an interstitial ad with a non-empty banner array; a later
    // setBanner call replaces it.
    setBanner(ad != null && ad.adFormat == Ads.AdFormat.interstitial && ad.banner != null && ad.banner.length > 0);
  }

  @Override
  public void putCommonParams(Map<String, String> m) {
    super.putCommonParams(m);

    // Added after the base values, so a key set here replaces a base key with the same name.
    m.putAll(params);
  }

  public MuceActivityEvent setPositionId(String id) {
    params.put("ad_position_id", id);

    return this;
  }

  public MuceActivityEvent setRequest(int request) {
    params.put("ad_request", Integer.toString(request));

    return this;
  }

  public MuceActivityEvent setBanner(boolean is_banner) {
    params.put("is_banner", is_banner ? "1" : "0");

    return this;
  }

  public MuceActivityEvent setAction(int action) {
    params.put("ad_action", Integer.toString(action));

    return this;
  }

  public MuceActivityEvent setDownload(int download) {
    params.put("ad_download", Integer.toString(download));

    return this;
  }

  public MuceActivityEvent setDownloadFailReason(String reason) {
    params.put("ad_download_fail_reason", reason);

    return this;
  }

  public MuceActivityEvent setRequestFailedReason(String reason) {
    params.put("ad_request_failed_reason", reason);

    return this;
  }

  /**
   * Stored as "(x, y)", so 12 and 340 become "(12, 340)".
   */
  public MuceActivityEvent setClickPos(int x, int y) {
    params.put("click_pos", String.format("(%d, %d)", x, y));

    return this;
  }

  /**
   * Stored as decimal milliseconds, so 1500 becomes "1500".
   */
  public MuceActivityEvent setDownloadDuration(long millis) {
    params.put("dl_duration", Long.toString(millis));

    return this;
  }

  public MuceActivityEvent setRequestStart(int request_start) {
    params.put("ad_request_start", Integer.toString(request_start));

    return this;
  }

  public MuceActivityEvent setRequestCount(int request_count) {
    params.put("ad_request_count", Integer.toString(request_count));

    return this;
  }

  /**
   * Maps an ad format to a TYPE_ code. appwall and list both give TYPE_WALL, and any format not
   * named in the switch returns -1. A null format throws NullPointerException at the switch.
   */
  public static int formatType(Ads.AdFormat format) {
    switch (format) {
      case appwall:
      case list:
        return TYPE_WALL;
      case interstitial:
        return TYPE_INTERSTITIAL;
      case detail:
        return TYPE_DETAIL;
      case confirm:
        return TYPE_CONFIRM;
      case banner:
        return TYPE_BANNER;
    }

    return -1;
  }

  /**
   * Event for an outgoing request with no ad; type should be a TYPE_ code, and request_start and
   * request_count are stored as given.
   */
  public static MuceActivityEvent request(int type, String position_id, int request_start, int request_count) {
    MuceActivityEvent muceActivityEvent = new MuceActivityEvent(null, type);
    muceActivityEvent.setPositionId(position_id);
    muceActivityEvent.setRequest(REQUEST);
    muceActivityEvent.setRequestStart(request_start);
    muceActivityEvent.setRequestCount(request_count);

    return muceActivityEvent;
  }

  /**
   * The failure reason is the throwable's toString(), or "unknown" when e is null.
   */
  public static MuceActivityEvent requestPresentFail(int type, String position_id, Throwable e) {
    MuceActivityEvent muceActivityEvent = new MuceActivityEvent(null, type);
    muceActivityEvent.setPositionId(position_id);
    muceActivityEvent.setRequest(REQUEST_PRESENT_FAIL);
    muceActivityEvent.setRequestFailedReason(e == null ? "unknown" : e.toString());

    return muceActivityEvent;
  }

  /**
   * Takes the position id from ad.tag, so ad must be non-null here, unlike in the request
   * factories.
   */
  public static MuceActivityEvent requestPresent(int type, Ad ad) {
    MuceActivityEvent muceActivityEvent = new MuceActivityEvent(ad, type);
    muceActivityEvent.setPositionId(ad.tag);
    muceActivityEvent.setRequest(REQUEST_PRESENT);

    return muceActivityEvent;
  }

  /**
   * The download factories take the type from formatType(ad.adFormat) and the position from
   * ad.tag, so ad and its format must be non-null.
   */
  public static MuceActivityEvent downloadStart(Ad ad) {
    MuceActivityEvent muceActivityEvent = new MuceActivityEvent(ad, formatType(ad.adFormat));
    muceActivityEvent.setPositionId(ad.tag);
    muceActivityEvent.setDownload(DOWNLOAD_START);

    return muceActivityEvent;
  }

  /**
   * duration is stored as dl_duration in milliseconds.
   */
  public static MuceActivityEvent downloadFinished(Ad ad, long duration) {
    MuceActivityEvent muceActivityEvent = new MuceActivityEvent(ad, formatType(ad.adFormat));
    muceActivityEvent.setPositionId(ad.tag);
    muceActivityEvent.setDownload(DOWNLOAD_FINISHED);
    muceActivityEvent.setDownloadDuration(duration);

    return muceActivityEvent;
  }

  public static MuceActivityEvent downloadFailed(Ad ad, String reason) {
    MuceActivityEvent muceActivityEvent = new MuceActivityEvent(ad, formatType(ad.adFormat));
    muceActivityEvent.setPositionId(ad.tag);
    muceActivityEvent.setDownload(DOWNLOAD_FAILED);
    muceActivityEvent.setDownloadFailReason(reason);

    return muceActivityEvent;
  }

  public static MuceActivityEvent downloadRetry(Ad ad) {
    MuceActivityEvent muceActivityEvent = new MuceActivityEvent(ad, formatType(ad.adFormat));
    muceActivityEvent.setPositionId(ad.tag);
    muceActivityEvent.setDownload(DOWNLOAD_RETRY);

    return muceActivityEvent;
  }

  public static MuceActivityEvent downloadInstalled(Ad ad) {
    MuceActivityEvent muceActivityEvent = new MuceActivityEvent(ad, formatType(ad.adFormat));
    muceActivityEvent.setPositionId(ad.tag);
    muceActivityEvent.setDownload(DOWNLOAD_INSTALLED);

    return muceActivityEvent;
  }

  /**
   * Records an action code and the click position for the given type and position id.
   */
  public static MuceActivityEvent buildActionEvent(Ad ad, int type, String position_id, int action_type, int x, int y, boolean is_banner) {
    MuceActivityEvent muceActivityEvent = new MuceActivityEvent(ad, type);
    muceActivityEvent.setPositionId(position_id);
    muceActivityEvent.setAction(action_type);
    muceActivityEvent.setClickPos(x, y);

    return muceActivityEvent;
  }

  /**
   * Uses the ad's own format and tag, so ad must be non-null.
   */
  public static MuceActivityEvent actionEventForAd(Ad ad, int action_type, int x, int y, boolean is_banner) {
    int type = formatType(ad.adFormat);
    return buildActionEvent(ad, type, ad.tag, action_type, x, y, is_banner);
  }
}
