/*
 * Base class for ad events, holding the ad format, tag and category that each subclass passes in
 * and that never change afterwards.
 */
package com.brarofen.ads.sdk.events;

import com.brarofen.ads.sdk.Ads;

public abstract class AdEventBase {
  public final Ads.AdFormat adFormat;
  public final String tag;
  public final String category;

  protected AdEventBase(Ads.AdFormat adFormat, String tag, String category) {
    this.adFormat = adFormat;
    this.tag = tag;
    this.category = category;
  }

}
