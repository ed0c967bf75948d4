/*
 * Response wrapper that carries the AdConfig returned at initialisation.
 */
package com.brarofen.ads.sdk.models;

public class AdInitResponse {
    public AdConfig adConfig;
}
