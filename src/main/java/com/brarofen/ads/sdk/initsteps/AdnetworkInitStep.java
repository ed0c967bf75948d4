/*
 * An init step whose only work is in the prepare phase, where Utils readies a directory with a
 * fixed name for the given context; the init phase does nothing.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.utils.Utils;

public class AdnetworkInitStep extends Ads.InitStep {
    public AdnetworkInitStep() {
        super();
    }

    @Override
    protected void onInit(Context context, String appId, String appKey) throws Exception {
    }

    @Override
    protected void onPrepare(Context context) throws Exception {
        Utils.prepareDirectory(context, "wdj_adnetwork");
    }
}
