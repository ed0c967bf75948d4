/*
 * Supplies a log reporter's name, the static, per-session and extra parameter maps read from a
 * Context, and its real-time and scheduled upload strategies.
 */
package com.brarofen.ads.sdk.legacy.log;

import android.content.Context;

import java.util.Map;

public interface LogConfig {
    Map<String, String> getExtraParams(Context context);

    String getName();

    LogUploader.Strategy getRealTimeStrategy();

    Map<String, String> getSessionParams(Context context);

    Map<String, String> getStaticParams(Context context);

    LogUploader.Strategy getScheduledStrategy();
}
