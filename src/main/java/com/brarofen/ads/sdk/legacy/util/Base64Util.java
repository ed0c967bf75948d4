/*
 * Passes the bytes and flags to android.util.Base64 and returns its encoded text.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.util.Base64;

public class Base64Util {

    // flags as in android.util.Base64
    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
