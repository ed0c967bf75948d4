/*
 * Fetches the server's AdInitResponse and keeps its JSON in private SharedPreferences as a
 * fallback. The request sends a copy of AdsEventBusHolder.initParams together with the parameters
 * from SystemUtil.buildCommonParams. load does its HTTP on the calling thread, so it must not run
 * on the main thread.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.models.AdInitResponse;
import com.brarofen.ads.sdk.utils.Utils;

import java.io.IOException;
import java.util.HashMap;

public class BannerConfigLoader {
    private static final String TAG = "BannerConfigLoader";
    private static final String PREFS_NAME = "wdj_ad_config";
    private static final String KEY_CONFIG = "ad_init_response";

    private final Context context;
    private final Gson gson = new Gson();

    public BannerConfigLoader(Context context) {
        this.context = context;
    }

    // Fetches the SDK config into AdsEventBusHolder.adConfig; without the server the last good one is used.
    public void load() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        AdInitResponse response = null;
        try {
            String json = Utils.httpGet(Utils.adServerUrl(context, "/config",
                    SystemUtil.buildCommonParams(context, new HashMap<String, String>(AdsEventBusHolder.initParams))));
            response = gson.fromJson(json, AdInitResponse.class);
            if (response != null && response.adConfig != null) {
                // Only a response that has an adConfig is cached, so an empty or partial answer
                // never replaces the last good copy; commit writes before returning.
                prefs.edit().putString(KEY_CONFIG, json).commit();
            }
        } catch (IOException | JsonParseException e) {
            Log.w(TAG, "load config failed, using the last one", e);
        }
        // The fallback runs when the fetch failed, the JSON did not parse, or the answer had no
        // adConfig.
        if (response == null || response.adConfig == null) {
            // With no cached copy, the default "{}" still parses to an object, so response is not
            // null here. A corrupt cached string would throw JsonParseException out of load,
            // because this parse sits outside the try.
            response = gson.fromJson(prefs.getString(KEY_CONFIG, "{}"), AdInitResponse.class);
        }
        AdsEventBusHolder.adConfig = response.adConfig;
    }
}
