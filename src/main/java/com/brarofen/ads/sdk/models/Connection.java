/*
 * Connection setting holding a timeout value and a maximum retry count.
 */
package com.brarofen.ads.sdk.models;

public class Connection {
    public int timeout;
    public int maxRetries;
}
