/*
 * Passes the app context to AdsEventBusHolder in both phases: init also passes the app id and key,
 * and prepare passes only the context.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;

import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.Ads;

public class SdkInitStep extends Ads.InitStep {
    public SdkInitStep() {
        super();
    }

    @Override
    protected void onInit(Context context, String appId, String appKey) throws Exception {
        AdsEventBusHolder.init(context, appId, appKey);
    }

    @Override
    protected void onPrepare(Context context) throws Exception {
        AdsEventBusHolder.init(context);
    }
}
