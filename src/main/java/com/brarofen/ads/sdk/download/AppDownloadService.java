/*
 * A started service that turns download events from the bus into status-bar notifications. Each
 * DownloadServiceNotificationEvent is handed to a one-thread executor through IconLoadTask.
 * updateNotification then runs on the main thread and posts the notification under an id taken
 * from the ad's md5. Bus registration spans onCreate to onDestroy, and a finish event stops the
 * service once notificationBuilders is empty.
 */
package com.brarofen.ads.sdk.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.squareup.otto.Subscribe;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.events.DownloadServiceNotificationEvent;
import com.brarofen.ads.sdk.legacy.util.NamedExecutor;
import com.brarofen.ads.sdk.models.Ad;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

// Shows a notification for each ad download, from the DownloadServiceNotificationEvents on the bus.
public class AppDownloadService extends Service {

  /**
   * Keyed by Ad, so lookups depend on Ad's equals and hashCode; an ad's icon is dropped when its
   * download finishes.
   */
  final Map<Ad, Bitmap> iconCache = Collections.synchronizedMap(new HashMap<Ad, Bitmap>());
  final Handler handler = new Handler(Looper.getMainLooper());
  final Map<Ad, NotificationCompat.Builder> notificationBuilders = new HashMap<Ad, NotificationCompat.Builder>();
  int smallIconResId;
  PendingIntent contentIntent;

  private final Executor iconExecutor = new NamedExecutor(1, 60000L, "download-notification");
  private NotificationManager notificationManager;

  @Override
  public void onCreate() {
    super.onCreate();
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    smallIconResId = android.R.drawable.stat_sys_download;
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Tapping the notification opens the host app's launch activity; when the app has none, an
    // empty Intent keeps getActivity from getting null. The immutable flag is needed for
    // PendingIntents on recent Android versions.
    contentIntent = PendingIntent.getActivity(this, 0, launch == null ? new Intent() : launch,
        PendingIntent.FLAG_IMMUTABLE);
    AdsEventBusHolder.eventBus.register(this);
  }

  @Override
  public void onDestroy() {
    AdsEventBusHolder.eventBus.unregister(this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Subscribe
  public void onNotificationEvent(DownloadServiceNotificationEvent event) {
    // Work goes to the one-thread executor, so the posting download thread returns at once and
    // events for all ads are handled one by one in posting order.
    iconExecutor.execute(new IconLoadTask(this, event));
  }

  // on the main thread, from NotificationUpdateTask
  void updateNotification(DownloadServiceNotificationEvent event, NotificationCompat.Builder builder) {
    // The same md5 always gives the same id, so each new status for an ad replaces its
    // notification instead of adding another.
    int id = event.ad.md5.hashCode();
    // notifyError also posts STATUS_FINISH, so a failed download ends here too: the progress bar
    // is removed and the ad's cached icon and builder are dropped.
    if (event.status == DownloadServiceNotificationEvent.STATUS_FINISH) {
      builder.setProgress(0, 0, false);
      notificationManager.notify(id, builder.build());
      iconCache.remove(event.ad);
      // The removal and the empty check run under one lock, so no other code holding that lock can
      // add a builder between them before stopSelf.
      synchronized (notificationBuilders) {
        notificationBuilders.remove(event.ad);
        if (notificationBuilders.isEmpty()) {
          stopSelf();
        }
      }
    } else {
      notificationManager.notify(id, builder.build());
    }
  }
}
