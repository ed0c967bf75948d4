/*
 * download claims the ad's md5 in the running set, makes sure AppDownloadService is started, and
 * streams the APK on a two-thread pool. Each stage is reported three ways: a MuceActivityEvent for
 * tracking on start, finish and failure, a DownloadServiceNotificationEvent that drives the
 * notification service, and a call on each registered IAppDownloadObserver. Finished APKs sit in
 * one directory under their md5. AdBinders checks the same path to tell whether an APK is already
 * there.
 */
package com.brarofen.ads.sdk.download;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.IAppDownloadObserver;
import com.brarofen.ads.sdk.events.DownloadServiceNotificationEvent;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.legacy.util.NamedExecutor;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

// Downloads ads' APKs in this process and tells the registered observers how they go.
public class InMemoryAppDownloadManager {
  private static final String TAG = "AppDownloadManager";

  /**
   * A CopyOnWriteArraySet lets the notify methods loop on download threads while registerObserver
   * adds, with no lock and no change seen mid-loop.
   */
  final Set<IAppDownloadObserver> observers = new CopyOnWriteArraySet<IAppDownloadObserver>();
  /**
   * Holds the md5 of each queued or active download, so the same APK is never fetched by two tasks
   * at once.
   */
  private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Two threads, so a third download waits in the queue until one finishes.
   */
  private final Executor executor = new NamedExecutor(2, 60000L, "app-download");
  private final Context context;

  public InMemoryAppDownloadManager(Context context) {
    this.context = context;
  }

  public void registerObserver(IAppDownloadObserver observer) throws RemoteException {
    // The death link is made before the add, so an observer whose process has already died makes
    // linkToDeath throw RemoteException and is never added.
    observer.asBinder().linkToDeath(new DownloadObserverDeathRecipient(this, observer), 0);
    observers.add(observer);
  }

  /**
   * The name depends only on md5, so two ads with the same md5 share one file.
   */
  public static File getDownloadFile(String md5) {
    return new File(Utils.prepareDirectory(AdsEventBusHolder.appContext, "wdj_adnetwork"), md5 + ".apk");
  }

  // Fetches the ad's APK to getDownloadFile(ad.md5) in the background; an ad already downloading is left alone.
  public void download(final Ad ad) {
    // add returns false when the md5 is already present; e.g. a second tap while the same APK
    // downloads returns here with no events at all.
    if (!running.add(ad.md5)) {
      return;
    }
    // The service is started before any event is posted, so it can subscribe to the bus in time.
    context.startService(new Intent(context, AppDownloadService.class));
    executor.execute(new Runnable() {
      @Override
      public void run() {
        long startTime = SystemClock.elapsedRealtime();
        int percent = 0;
        notifyStart(ad);
        try {
          File file = getDownloadFile(ad.md5);
          // A complete file already on disk skips the network and goes straight to notifyFinish.
          if (!file.isFile()) {
            // Bytes go to a .tmp sibling that is renamed only after the whole stream is written,
            // so the final path holds only complete downloads.
            File temp = new File(file.getPath() + ".tmp");
            HttpURLConnection connection = (HttpURLConnection) new URL(ad.downloadUrl).openConnection();
            try {
              // A redirect or any other non-200 answer counts as a failure and ends in
              // notifyError.
              if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
              }
              // getContentLength gives -1 when the server sends no length, and then progress stays
              // at 0 for the whole download.
              long total = connection.getContentLength();
              long done = 0;
              InputStream in = connection.getInputStream();
              OutputStream out = new FileOutputStream(temp);
              try {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                  out.write(buffer, 0, n);
                  done += n;
                  // Percent is truncated; e.g. 3,000,000 of 10,000,000 bytes gives 30. Only
                  // changes are reported, so each percent value produces one event at most.
                  int now = total > 0 ? (int) (done * 100 / total) : 0;
                  if (now != percent) {
                    percent = now;
                    notifyProgress(ad, percent);
                  }
                }
              } finally {
                out.close();
                in.close();
              }
            } finally {
              connection.disconnect();
            }
            // A failed rename becomes an IOException, so it also reaches notifyError, with the
            // last percent.
            if (!temp.renameTo(file)) {
              throw new IOException("cannot write " + file);
            }
          }
          // The time runs from the task's start, so a file already on disk reports almost zero.
          notifyFinish(ad, SystemClock.elapsedRealtime() - startTime);
        } catch (IOException e) {
          Log.w(TAG, "download " + ad.downloadUrl + " failed", e);
          // percent is the last value reported, so the finish event shows how far the download
          // got. Only IOException is caught; another exception still frees the md5 below but sends
          // no events.
          notifyError(ad, percent, e.toString());
        } finally {
          // Freeing the md5 last lets a later download call for the same ad, e.g. a retry after
          // failure, start a fresh task.
          running.remove(ad.md5);
        }
      }
    });
  }

  /**
   * Bus posts come before the observer calls. A RemoteException from one observer is logged, and
   * the loop goes on to the rest; the other notify methods work the same way.
   */
  private void notifyStart(Ad ad) {
    AdsEventBusHolder.eventBus.post(MuceActivityEvent.downloadStart(ad));
    AdsEventBusHolder.eventBus.post(new DownloadServiceNotificationEvent(ad, DownloadServiceNotificationEvent.STATUS_APPEND, 0));
    for (IAppDownloadObserver observer : observers) {
      try {
        observer.onDownloadStart(ad);
      } catch (RemoteException e) {
        Log.w(TAG, "observer gone", e);
      }
    }
  }

  private void notifyProgress(Ad ad, int percent) {
    AdsEventBusHolder.eventBus.post(new DownloadServiceNotificationEvent(ad, DownloadServiceNotificationEvent.STATUS_RUNNING, percent));
    for (IAppDownloadObserver observer : observers) {
      try {
        observer.onDownloadProgress(ad, percent);
      } catch (RemoteException e) {
        Log.w(TAG, "observer gone", e);
      }
    }
  }

  /**
   * The finish notification always carries 100.
   */
  private void notifyFinish(Ad ad, long duration) {
    AdsEventBusHolder.eventBus.post(MuceActivityEvent.downloadFinished(ad, duration));
    AdsEventBusHolder.eventBus.post(new DownloadServiceNotificationEvent(ad, DownloadServiceNotificationEvent.STATUS_FINISH, 100));
    for (IAppDownloadObserver observer : observers) {
      try {
        observer.onDownloadFinish(ad);
      } catch (RemoteException e) {
        Log.w(TAG, "observer gone", e);
      }
    }
  }

  /**
   * Failure posts STATUS_FINISH, not a status of its own, so the notification service treats it as
   * the end of the download and may stop itself.
   */
  private void notifyError(Ad ad, int percent, String message) {
    AdsEventBusHolder.eventBus.post(MuceActivityEvent.downloadFailed(ad, message));
    AdsEventBusHolder.eventBus.post(new DownloadServiceNotificationEvent(ad, DownloadServiceNotificationEvent.STATUS_FINISH, percent));
    for (IAppDownloadObserver observer : observers) {
      try {
        observer.onDownloadError(ad, message);
      } catch (RemoteException e) {
        Log.w(TAG, "observer gone", e);
      }
    }
  }
}
