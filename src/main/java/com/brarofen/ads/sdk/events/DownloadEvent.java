/*
 * Immutable record of one ad's download state: the progress percent, flags for complete, running,
 * start and installed, and an error message. Every field is set once in the constructor.
 */
package com.brarofen.ads.sdk.events;

import com.brarofen.ads.sdk.models.Ad;

public class DownloadEvent {

  public final Ad ad;
  public final int percent;
  public final boolean complete;
  public final String errorMsg;
  public final boolean running;
  public final boolean start;
  public final boolean installed;

  public DownloadEvent(Ad ad, int percent, boolean complete, String errorMsg, boolean running,
      boolean start, boolean installed) {
    this.ad = ad;
    this.percent = percent;
    this.complete = complete;
    this.errorMsg = errorMsg;
    this.running = running;
    this.start = start;
    this.installed = installed;
  }

}
