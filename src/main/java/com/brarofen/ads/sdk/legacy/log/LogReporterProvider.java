/*
 * Shares one LogReporter per process through a weak reference. A LogStore, a LogUploader and a
 * reporter are built on first use, or again after the earlier reporter has been garbage-collected.
 */
package com.brarofen.ads.sdk.legacy.log;

import android.content.Context;

import java.lang.ref.WeakReference;

public class LogReporterProvider {
    private static WeakReference<LogReporter> instance;

    public LogReporterProvider() {
        super();
    }

    public static synchronized LogReporter getReporter(Context context, LogConfig config) {
        LogReporter reporter;

        // Using the application context keeps the shared reporter from holding on to an activity.
        context = context.getApplicationContext();
        // While a reporter is still reachable, the config passed by later callers is ignored, so a
        // caller with a different name still gets the first reporter.
        if (instance != null && instance.get() != null) {
            reporter = instance.get();
        } else {
            String key = config.getName();
            LogStore store = new LogStore(context, key);
            LogUploader uploader = new LogUploader(context, store, config);
            reporter = new LogReporter(context, store, config, uploader);
            instance = new WeakReference<LogReporter>(reporter);
        }
        return reporter;
    }
}
