/*
 * Builds or refreshes the progress notification for one ad, then passes it to the service's
 * updateNotification. The service keeps one builder per ad in notificationBuilders. A builder is
 * created with small icon, ticker and title on the first event for an ad and reused afterwards, so
 * later events only change the content intent, the progress bar and, when loaded, the large icon.
 */
package com.brarofen.ads.sdk.download;

import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.models.Ad;

class NotificationUpdateTask implements Runnable {

  private final IconLoadTask iconLoadTask;
  private final Ad ad;
  private final Bitmap icon;

  NotificationUpdateTask(IconLoadTask iconLoadTask, Ad ad, Bitmap icon) {
    this.iconLoadTask = iconLoadTask;
    this.ad = ad;
    this.icon = icon;
  }

  @Override
  public void run() {
    NotificationCompat.Builder builder;
    // Lookup and insert share the map's lock, so two tasks for the same ad cannot each create and
    // store a builder.
    synchronized (iconLoadTask.service.notificationBuilders) {
      if (iconLoadTask.service.notificationBuilders.containsKey(ad)) {
        builder = iconLoadTask.service.notificationBuilders.get(ad);
      } else {
        builder = new NotificationCompat.Builder(iconLoadTask.service);
        builder.setSmallIcon(iconLoadTask.service.smallIconResId);
        builder.setTicker(ad.title + iconLoadTask.service.getString(R.string.start_download));
        builder.setContentTitle(iconLoadTask.event.ad.title);
        iconLoadTask.service.notificationBuilders.put(ad, builder);
      }
    }
    builder.setContentIntent(iconLoadTask.service.contentIntent);
    // Progress has a fixed maximum of 100, so a percent of 45 shows a bar 45% full.
    builder.setProgress(100, iconLoadTask.event.percent, false);
    // When loading fails, a reused builder keeps any large icon set by an earlier update.
    if (icon != null) {
      builder.setLargeIcon(icon);
    }

    iconLoadTask.service.updateNotification(iconLoadTask.event, builder);
  }
}
