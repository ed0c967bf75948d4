/*
 * Loads the large icon for an ad's download notification and hands the result to a
 * NotificationUpdateTask posted on the service handler. It checks the service's icon cache first.
 * On a miss it fetches the bitmap through Picasso's blocking get() and caches any result, so this
 * task must not run on the main thread. The update is posted even when the icon could not be
 * loaded, with a null icon.
 */
package com.brarofen.ads.sdk.download;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.squareup.picasso.RequestCreator;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.events.DownloadServiceNotificationEvent;
import com.brarofen.ads.sdk.models.Ad;

class IconLoadTask implements Runnable {

  final DownloadServiceNotificationEvent event;
  final AppDownloadService service;

  IconLoadTask(AppDownloadService service, DownloadServiceNotificationEvent event) {
    this.service = service;
    this.event = event;
  }

  @Override
  public void run() {
    Ad ad = event.ad;
    Bitmap icon = service.iconCache.get(ad);
    if (icon == null) {
      RequestCreator creator = AdsEventBusHolder.picasso.load(event.ad.iconPath);
      // The notification large-icon dimension resources are only available from Honeycomb, so
      // older devices get the bitmap at its own size.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        creator.resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_height)
            .centerCrop();
      }
      try {
        icon = creator.get();
        if (icon != null) {
          service.iconCache.put(ad, icon);
          Log.d("AppDownloadService", "got icon [" + icon.getWidth() + "x" + icon.getHeight() + "] from " + ad.iconPath);
        }
      } catch (Throwable e) {
        Log.d("AppDownloadService", "get icon failed", e);

      }
    }
    // The builder is touched only in the posted task, so all notification changes happen on the
    // handler's thread.
    service.handler.post(new NotificationUpdateTask(this, ad, icon));
  }
}
