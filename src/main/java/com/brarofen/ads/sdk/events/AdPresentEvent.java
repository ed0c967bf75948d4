/*
 * Event that an ad is present for a format, tag and category; it adds no fields.
 */
package com.brarofen.ads.sdk.events;

import com.brarofen.ads.sdk.Ads;

public class AdPresentEvent extends AdEventBase {

  public AdPresentEvent(Ads.AdFormat format, String tag, String category) {
    super(format, tag, category);
  }

}
