/*
 * Frequency-cap entry: a count limit, an expiry time, and an ad format name.
 */
package com.brarofen.ads.sdk.models;

public class FrequencyCap {

    public long expiredTime;
    public int cap;
    public String adFormat;
}
