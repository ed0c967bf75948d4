/*
 * Callback interface for watching ad downloads, shaped as an Android binder interface.
 * InMemoryAppDownloadManager calls it for start, progress, finish and error, and Stub lets a local
 * implementation serve as its own binder.
 */
package com.brarofen.ads.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.brarofen.ads.sdk.models.Ad;

public interface IAppDownloadObserver extends IInterface {

  void onDownloadStart(Ad ad) throws RemoteException;

  void onDownloadProgress(Ad ad, int progress) throws RemoteException;

  void onDownloadFinish(Ad ad) throws RemoteException;

  void onDownloadError(Ad ad, String message) throws RemoteException;

  abstract class Stub extends Binder implements IAppDownloadObserver {
    public Stub() {
      super();
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
