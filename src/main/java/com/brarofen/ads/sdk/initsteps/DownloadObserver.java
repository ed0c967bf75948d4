/*
 * Receives download callbacks through the IAppDownloadObserver binder stub and posts a
 * DownloadEvent on the shared event bus for each one. It also keeps BlockedPackages' sets in step:
 * a start adds the ad's md5 to the in-progress set, and a finish or error removes it. A finish
 * also records the ad and its package name, then opens the system installer on the saved file.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Intent;
import android.os.RemoteException;

import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.IAppDownloadObserver;
import com.brarofen.ads.sdk.download.ApkProvider;
import com.brarofen.ads.sdk.download.InMemoryAppDownloadManager;
import com.brarofen.ads.sdk.events.DownloadEvent;
import com.brarofen.ads.sdk.models.Ad;

class DownloadObserver extends IAppDownloadObserver.Stub {
    final BlockedPackages blockedPackages;

    DownloadObserver(BlockedPackages blockedPackages) {
        super();
        this.blockedPackages = blockedPackages;
    }

    @Override
    public void onDownloadError(Ad ad, String message) throws RemoteException {
        BlockedPackages.downloadingMd5s.remove(ad.md5);
        AdsEventBusHolder.eventBus.post(new DownloadEvent(ad, 0, false, message, false, false, false));
    }

    @Override
    public void onDownloadFinish(Ad ad) throws RemoteException {
        BlockedPackages.downloadingMd5s.remove(ad.md5);
        BlockedPackages.downloadedAds.add(ad);
        BlockedPackages.packages.add(ad.packageName);
        // Progress 100 with the finished flag set tells subscribers the download is complete.
        AdsEventBusHolder.eventBus.post(new DownloadEvent(ad, 100, true, null, false, false, false));
        // Open the package installer for the downloaded APK.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The saved APK is looked up by the ad's md5 and exposed through ApkProvider as a URI with
        // the APK MIME type.
        intent.setDataAndType(ApkProvider.uri(AdsEventBusHolder.context, InMemoryAppDownloadManager.getDownloadFile(ad.md5)), ApkProvider.APK_TYPE);
        // NEW_TASK is needed to start an activity from a non-activity context, and the read grant
        // lets the installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        AdsEventBusHolder.context.startActivity(intent);
    }

    @Override
    public void onDownloadProgress(Ad ad, int progress) throws RemoteException {
        AdsEventBusHolder.eventBus.post(new DownloadEvent(ad, progress, false, null, true, false, false));
    }

    @Override
    public void onDownloadStart(Ad ad) throws RemoteException {
        BlockedPackages.downloadingMd5s.add(ad.md5);
        AdsEventBusHolder.eventBus.post(new DownloadEvent(ad, 0, false, null, true, true, false));
    }
}
