/*
 * Holds process-wide sets that track APK downloads. During init it registers a DownloadObserver
 * with the shared download manager, which then adds and removes entries in these sets as downloads
 * start, finish or fail.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;

import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.models.Ad;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BlockedPackages extends Ads.InitStep {
    /**
     * Copy-on-write sets let observer callbacks change entries while other threads iterate them
     * without locking; duplicates are ignored.
     */
    public static final Set<String> downloadingMd5s;
    public static final Set<Ad> downloadedAds;
    public static final Set<String> packages;

    static {
        downloadingMd5s = new CopyOnWriteArraySet<String>();
        downloadedAds = new CopyOnWriteArraySet<Ad>();
        packages = new CopyOnWriteArraySet<String>();
    }

    public BlockedPackages() {
        super();
    }

    @Override
    protected void onInit(Context context, String appId, String appKey) throws Exception {
        AdsEventBusHolder.downloadManager.registerObserver(new DownloadObserver(this));
    }

    @Override
    protected void onPrepare(Context context) throws Exception {
    }
}
