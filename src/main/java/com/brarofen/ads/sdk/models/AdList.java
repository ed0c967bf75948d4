/*
 * Ad-list setting: a tag plus a map of category entries that keeps insertion order.
 */
package com.brarofen.ads.sdk.models;

import java.util.LinkedHashMap;

public class AdList {
    public String tag;
    public LinkedHashMap<String, String> categories;
}
