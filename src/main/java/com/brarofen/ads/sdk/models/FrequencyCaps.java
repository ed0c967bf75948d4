/*
 * Holds the frequency cap that applies to interstitial ads.
 */
package com.brarofen.ads.sdk.models;

public class FrequencyCaps {

    public FrequencyCap interstitial;
}
