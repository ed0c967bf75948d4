/*
 * An init step that, in the onInit pass, adds the package name of every app the package manager
 * lists to a static thread-safe set; onPrepare does nothing. The set only grows, and every reader
 * shares it.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.brarofen.ads.sdk.Ads;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

// The packages installed on the device: banner and interstitial skip their ads.
public class SkippedPackages extends Ads.InitStep {
    public static final Set<String> packages = new CopyOnWriteArraySet<String>();

    public SkippedPackages() {
        super();
    }

    @Override
    protected void onInit(Context context, String appId, String appKey) throws Exception {
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            packages.add(info.packageName);
        }
    }

    @Override
    protected void onPrepare(Context context) throws Exception {
    }
}
