/*
 * Reduces the device's active network to a small code: -1 when there is no connected network, 0
 * for mobile data, and 1 for any other connected type. getActiveNetworkType fetches the
 * NetworkInfo through the shared SDK context and passes it to getNetworkType for the mapping.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brarofen.ads.sdk.AdsEventBusHolder;

public final class NetworkUtil {
    public static int getNetworkType(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return -1;
        } else {
            return info.getType() == ConnectivityManager.TYPE_MOBILE ? 0 : 1;
        }
    }

    public static int getActiveNetworkType() {
        // AdsEventBusHolder.context must already be set, because this lookup sits outside the try
        // block.
        ConnectivityManager connectivity
                = (ConnectivityManager) AdsEventBusHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        try {
            info = connectivity.getActiveNetworkInfo();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return -1;
        }
        return getNetworkType(info);
    }

    private static boolean initialized = false;
}
