/*
 * Mutable result of an ad fetch, holding format, tag, category and a success flag.
 */
package com.brarofen.ads.sdk.events;

import com.brarofen.ads.sdk.Ads;

public class FetchAdResultEvent {
  public Ads.AdFormat format;
  public String tag;
  public String category;

  public boolean success;
}
