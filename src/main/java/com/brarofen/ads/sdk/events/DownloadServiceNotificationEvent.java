/*
 * Immutable event with an ad, a download status and a progress percent for the download service's
 * notification. The STATUS_ constants name the status values, and the percent is drawn against a
 * maximum of 100.
 */
package com.brarofen.ads.sdk.events;

import com.brarofen.ads.sdk.models.Ad;

public class DownloadServiceNotificationEvent {
  public static final int STATUS_APPEND = 1;
  public static final int STATUS_WAIT_WIFI = 2;
  public static final int STATUS_RUNNING = 3;
  public static final int STATUS_FINISH = 4;

  public final Ad ad;
  public final int status;
  public final int percent;

  public DownloadServiceNotificationEvent(Ad ad, int status, int percent) {
    this.ad = ad;
    this.status = status;
    this.percent = percent;
  }
}
