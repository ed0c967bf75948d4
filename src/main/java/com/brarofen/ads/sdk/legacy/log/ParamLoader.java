/*
 * A task run on the reporter's executor that merges the config's static params into the reporter's
 * shared common params, which WriteTask later adds to every logged event.
 */
package com.brarofen.ads.sdk.legacy.log;

import android.content.Context;

class ParamLoader implements Runnable {
    final LogReporter reporter;
    final LogConfig config;
    final Context context;

    ParamLoader(LogReporter reporter, LogConfig config, Context context) {
        super();
        this.reporter = reporter;
        this.config = config;
        this.context = context;
    }

    @Override
    public void run() {
        this.reporter.params.putAll(this.config.getStaticParams(this.context));
    }
}
