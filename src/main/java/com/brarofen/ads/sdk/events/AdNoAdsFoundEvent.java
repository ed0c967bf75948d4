/*
 * Event holding an ad format, tag and category, together with a message and the throwable given as
 * the reason no ad was found.
 */
package com.brarofen.ads.sdk.events;

import com.brarofen.ads.sdk.Ads;

public class AdNoAdsFoundEvent extends AdEventBase {

  public final String msg;
  public final Throwable cause;

  public AdNoAdsFoundEvent(Ads.AdFormat format, String tag, String category, String msg, Throwable e) {
    super(format, tag, category);

    this.msg = msg;
    this.cause = e;
  }

}
