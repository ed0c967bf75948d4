/*
 * An init step that loads the banner config into the shared ad config held by AdsEventBusHolder,
 * then walks every banner and rewrites its period and delay in place so that small values are read
 * as milliseconds.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;

import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.legacy.util.BannerConfigLoader;
import com.brarofen.ads.sdk.models.Banner;

import java.util.Iterator;
import java.util.Map;

public class BannerConfigStep extends Ads.InitStep {
    public BannerConfigStep() {
        super();
    }

    @Override
    protected void onInit(Context context, String appId, String appKey) throws Exception {
        new BannerConfigLoader(context).load();
        // When no config has been set there is nothing to convert, so the step ends without error.
        if(AdsEventBusHolder.adConfig != null) {
            Iterator<Map.Entry<String, Banner>> iterator = AdsEventBusHolder.adConfig.bannerConfig.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, Banner> entry = iterator.next();
                Banner banner = entry.getValue();
                // Values below 1000 are taken as seconds and converted to milliseconds.
                if(banner.period < 1000) {
                    // For example, a period of 30 becomes 30000 and 1500 is left as is; 0 stays 0
                    // because it is multiplied.
                    banner.period *= 1000;
                }

                if(banner.delay < 1000) {
                    banner.delay *= 1000;
                }
            }
        }
    }

    @Override
    protected void onPrepare(Context context) throws Exception {
    }
}
