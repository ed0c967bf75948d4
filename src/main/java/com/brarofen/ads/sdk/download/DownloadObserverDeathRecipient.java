/*
 * Removes an observer from the manager's observers collection when the observer's remote binder
 * dies, so the collection does not keep an observer whose process is gone.
 */
package com.brarofen.ads.sdk.download;

import android.os.IBinder;

import com.brarofen.ads.sdk.IAppDownloadObserver;

class DownloadObserverDeathRecipient implements IBinder.DeathRecipient {
  private final InMemoryAppDownloadManager manager;
  private final IAppDownloadObserver observer;

  DownloadObserverDeathRecipient(InMemoryAppDownloadManager manager, IAppDownloadObserver observer) {
    this.manager = manager;
    this.observer = observer;
  }

  @Override
  public void binderDied() {
      // Called on a binder thread, so manager.observers must cope with removal from a thread other
      // than its usual callers.
      manager.observers.remove(observer);
  }
}
