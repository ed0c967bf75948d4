/*
 * Configuration tree: banner and ad-list settings keyed by string, plus connection and
 * frequency-cap settings.
 */
package com.brarofen.ads.sdk.models;

import java.util.Map;

public class AdConfig {

    public Map<String, Banner> bannerConfig;
    public Map<String, AdList> adlistConfig;
    public Connection connection;
    public FrequencyCaps frequencyCaps;

}
