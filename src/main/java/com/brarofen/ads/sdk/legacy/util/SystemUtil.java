/*
 * Helpers that read device and app details for the ad SDK. buildCommonParams uses getImei,
 * getMacAddress and the UDID helper to fill a request map with the SDK pid, the identifiers, the
 * SDK version string and the host package name. getVersionCode and getVersionName store their
 * lookup result in static fields, so later calls return the stored value.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarofen.ads.sdk.AdsEventBusHolder;

import java.util.HashMap;
import java.util.Map;

public class SystemUtil {

    public static boolean isSdkAtLeast(int requiredVersion) {
        return getSdkVersion() >= requiredVersion;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Only a SecurityException, which is thrown when the phone-state permission is missing, is
     * caught here and turned into null.
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Get mac address of the device
     *
     * @param context context object
     * @return mac address
     */
    public static String getMacAddress(Context context) {
        // Any Throwable is logged and becomes null, and a missing WifiInfo also gives null.
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getMacAddress();
            }
        } catch (Throwable th) {
            Log.e("Ads_SystemUtil", "get mac address", th);
        }
        return null;
    }

    /**
     * Returns true only for the MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static Map<String, String> buildCommonParams(Context context,
            Map<String, String> params) {
        // With a null context the params argument is returned unchanged and may be null. Otherwise
        // a null map is replaced by a new HashMap, and any existing keys with these names are
        // overwritten.
        if (context != null) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("pid", AdsEventBusHolder.pid);
            params.put("udid", UDIDUtil.getUdid(context));
            String imei = getImei(context);
            // IMEI and MAC are added only when they are non-empty, and only in encoded form.
            if (!TextUtils.isEmpty(imei)) {
                params.put("imei", EncodeUtil.encode(imei));
            }
            String macAddress = getMacAddress(context);
            if (!TextUtils.isEmpty(macAddress)) {
                params.put("mac", EncodeUtil.encode(macAddress));
            }
            params.put("adsdk_version", "1.6.8");
            params.put("media_pn", context.getPackageName());
        }
        return params;
    }

    public static PackageInfo getPackageInfo(Context context, final String packageName,
            final int flags) {
        // Both kinds of lookup failure are printed and give null, so callers must handle a null
        // PackageInfo.
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A value of 0 means "not read yet". A failed lookup, or an app whose real version code is 0,
     * is therefore queried again on every call.
     */
    private static int versionCode = 0;

    public static int getVersionCode(Context context) {
        if (versionCode != 0) {
            return versionCode;
        }

        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * null means "not read yet". A failed lookup stores an empty string, so it is never retried. A
     * null versionName from the package is stored as null, so that lookup repeats on the next
     * call.
     */
    private static String versionName = null;

    public static String getVersionName(Context context) {
        if (versionName == null) {
            PackageInfo packageInfo = getPackageInfo(context, context.getPackageName(), 0);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            } else {
                versionName = "";
            }
        }
        return versionName;
    }

}
