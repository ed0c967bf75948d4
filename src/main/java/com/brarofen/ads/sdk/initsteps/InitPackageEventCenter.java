/*
 * Turns app installs and removals on the device into SDK events. onInit registers a receiver on
 * the application context for package-added and package-removed broadcasts. On each broadcast the
 * receiver updates the shared SkippedPackages and BlockedPackages sets. When an added package
 * belongs to an ad that was downloaded, it also posts install events for that ad and asks the
 * launcher for a home screen shortcut. Every broadcast ends with a PackageEvent on the SDK event
 * bus.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.events.DownloadEvent;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.events.PackageEvent;
import com.brarofen.ads.sdk.models.Ad;

import java.util.Iterator;

// Registers its PackageReceiver for packages added and removed.
public class InitPackageEventCenter extends Ads.InitStep {
    public InitPackageEventCenter() {
        super();
    }

    @Override
    protected void onInit(Context context, String appId, String appKey) throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: uri in their data. A filter with no data scheme
        // matches only intents without data, so without this line the receiver would get nothing.
        filter.addDataScheme("package");
        context.getApplicationContext().registerReceiver(new PackageReceiver(this), filter);
    }

    @Override
    protected void onPrepare(Context context) throws Exception {
    }

    private static class PackageReceiver extends BroadcastReceiver {
        final InitPackageEventCenter eventCenter;

        PackageReceiver(InitPackageEventCenter eventCenter) {
            super();
            this.eventCenter = eventCenter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("InitPackageEventCenter", "package changed " + intent.getData().getSchemeSpecificPart() + " of " + intent.getAction());
            boolean installed;
            // The scheme-specific part of a package: uri is the bare package name, e.g.
            // "package:com.foo" gives "com.foo".
            String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                installed = true;
                // An installed package joins SkippedPackages before any ad check, whether or not
                // it came from an ad.
                SkippedPackages.packages.add(packageName);
                // Only the first downloaded ad with this package name is handled; the loop breaks
                // after it, even when the shortcut step fails.
                Iterator<Ad> iterator = BlockedPackages.downloadedAds.iterator();
                while (iterator.hasNext()) {
                    Ad ad = iterator.next();
                    if (ad.packageName.equals(packageName)) {
                        Log.d("InitPackageEventCenter", "ad installed: " + ad.packageName);
                        // Two events go to subscribers for the matched ad: an install activity
                        // event and a DownloadEvent.
                        AdsEventBusHolder.eventBus.post(MuceActivityEvent.downloadInstalled(ad));
                        AdsEventBusHolder.eventBus.post(new DownloadEvent(ad, 100, true, null, false, false, true));
                        try {
                            PackageManager packageManager = AdsEventBusHolder.context.getPackageManager();
                            // Throws NameNotFoundException if the package is gone again. The
                            // shortcut is then skipped and only the stack trace is printed.
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                            Log.d("InitPackageEventCenter", "installed package " + packageInfo);
                            // Ask the launcher to add a home screen shortcut for the installed app.
                            Intent shortcutIntent = new Intent();
                            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, packageManager.getLaunchIntentForPackage(packageName));
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ad.title);
                            // The icon id belongs to the installed app's resources, so it is
                            // resolved through a context created for that package.
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(AdsEventBusHolder.context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY), packageInfo.applicationInfo.icon));
                            // Asks the launcher not to add a second shortcut if one with this name
                            // already exists.
                            shortcutIntent.putExtra("duplicate", false);
                            Log.d("InitPackageEventCenter", "shortcut intent " + shortcutIntent);
                            Log.d("InitPackageEventCenter", "shortcut intent extras");
                            Log.d("InitPackageEventCenter", shortcutIntent.getExtras().toString());
                            AdsEventBusHolder.context.sendBroadcast(shortcutIntent);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                installed = false;
                // On removal the package leaves both sets, so a later reinstall is treated like a
                // new one.
                SkippedPackages.packages.remove(packageName);
                BlockedPackages.packages.remove(packageName);
            } else {
                Log.d("InitPackageEventCenter", "wtf?" + intent.getAction());
                // Any other action is logged and counted as an install.
                installed = true;
            }

            // Posted after the sets are updated, so subscribers see the sets already changed.
            AdsEventBusHolder.eventBus.post(new PackageEvent(installed, packageName));
        }
    }
}
