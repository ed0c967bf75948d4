package com.brarofen.ads.sdk.initsteps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarofen.ads.sdk.Ads;

// Registers InitPackageEventCenter$1 for packages added and removed.
public class InitPackageEventCenter extends Ads.InitStep {
    public InitPackageEventCenter() {
        super();
    }

    @Override
    protected void onInit(Context context, String appId, String appKey) throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.getApplicationContext().registerReceiver(new InitPackageEventCenter$1(this), filter);
    }

    @Override
    protected void onPrepare(Context context) throws Exception {
    }
}
