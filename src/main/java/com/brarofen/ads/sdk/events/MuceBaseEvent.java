/*
 * Base class for analytics events, holding an event name and a real-time flag. putCommonParams
 * fills a parameter map with the values every event shares: the holder's media pid and the current
 * network state, read from the system ConnectivityManager each time it is called.
 */
package com.brarofen.ads.sdk.events;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.brarofen.ads.sdk.AdsEventBusHolder;

import java.util.Map;

public abstract class MuceBaseEvent {

  public final String event;
  public final boolean realTime;

  public MuceBaseEvent(String event, boolean realTime) {
    this.event = event;
    this.realTime = realTime;
  }

  public void putCommonParams(Map<String, String> m) {
    m.put("media_pid", AdsEventBusHolder.mediaPid);

    NetworkInfo networkInfo = ((ConnectivityManager)AdsEventBusHolder.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    // mobile_network_mode is added only when a network is active and reports a non-empty subtype
    // name.
    if (networkInfo != null && !TextUtils.isEmpty(networkInfo.getSubtypeName())) {
      m.put("mobile_network_mode", networkInfo.getSubtypeName());
    }
    // network_status is "0" with no active network, "2" for Wi-Fi or WiMAX, and "1" for any other
    // type.
    if (networkInfo == null) {
      m.put("network_status", "0");
    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
      m.put("network_status", "2");
    } else {
      m.put("network_status", "1");
    }
  }
}
