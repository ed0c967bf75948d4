package com.brarofen.ads.sdk.legacy.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class EncodeUtil {

    // device identifiers (imei, mac) are not sent in the clear
    public static String encode(String value) {
        // URL_SAFE and NO_WRAP give one line fit for a query parameter.
        return Base64Util.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
