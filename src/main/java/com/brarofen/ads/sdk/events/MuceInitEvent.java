/*
 * An "Init" analytics event whose parameters are the caller's map plus the holder's initParams,
 * added after the common base values.
 */
package com.brarofen.ads.sdk.events;

import com.brarofen.ads.sdk.AdsEventBusHolder;

import java.util.HashMap;
import java.util.Map;

public class MuceInitEvent extends MuceBaseEvent {

  private final Map<String, String> params = new HashMap<String, String>();

  public MuceInitEvent(Map<String, String> m) {
    super("Init", false);

    params.putAll(m);
    // initParams is copied second, so it replaces caller entries that have the same key.
    params.putAll(AdsEventBusHolder.initParams);
  }

  @Override
  public void putCommonParams(Map<String, String> m) {
    super.putCommonParams(m);
    m.putAll(params);
  }
}
