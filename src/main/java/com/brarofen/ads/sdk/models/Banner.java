/*
 * Banner setting: a tag plus integer delay and period values.
 */
package com.brarofen.ads.sdk.models;

public class Banner {
    public String tag;
    public int delay;
    public int period;
}
