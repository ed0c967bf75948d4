/*
 * Writes log events to a store and triggers uploads, handing all of this work to one executor.
 * Callers choose normal or real-time priority. On the calling thread each event's params are
 * copied and timestamped. On the executor the shared common params are merged in, the event is
 * appended to the store, and the uploader is told whether to upload at once. A ParamLoader task is
 * queued in the constructor to load the static params, ahead of any event.
 */
package com.brarofen.ads.sdk.legacy.log;

import android.content.Context;

import com.brarofen.ads.sdk.legacy.util.NamedExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class LogReporter {
    private class WriteTask implements Runnable {
        private final LogEvent event;

        private WriteTask(LogEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            addCommonParams(this.event.params);
            LogReporter.this.store.append(this.event);
            LogReporter.this.uploader.upload(this.event.type == LogEvent.Priority.REAL_TIME);
        }
    }

    private static final String TAG;
    /**
     * The common params shared by all events. ParamLoader fills it with the static params, and
     * session params are added before each write. It is only touched from tasks run on the
     * executor.
     */
    final Map<String, String> params;
    private final Context context;
    private final Executor executor;
    private final LogConfig config;
    private final SizeTracker store;
    private final LogUploader uploader;

    static {
        TAG = LogReporter.class.getSimpleName();
    }

    LogReporter(Context context, SizeTracker store, LogConfig config, LogUploader uploader) {
        super();
        this.params = new HashMap<String, String>();
        this.context = context;
        this.executor = new NamedExecutor(1, 600000L, "log-reporter-thread");
        this.store = store;
        this.config = config;
        this.uploader = uploader;
        this.loadStaticParams(context, config);
    }

    private void loadStaticParams(Context context, LogConfig config) {
        this.executor.execute(new ParamLoader(this, config, context));
    }

    public void log(String eventName, Map<String, String> params) {
        this.enqueue(eventName, params, LogEvent.Priority.NORMAL);
    }

    public void logRealTime(String eventName, Map<String, String> params) {
        this.enqueue(eventName, params, LogEvent.Priority.REAL_TIME);
    }

    private void enqueue(String eventName, Map<String, String> params, LogEvent.Priority type) {
        // A null map is treated as an empty one.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        // The params are copied here, so later changes by the caller cannot affect the queued
        // event. The timestamp is taken at enqueue time, not when the event is written.
        LogEvent logEvent = new LogEvent(eventName, new HashMap<String, String>(params), System.currentTimeMillis(), type);
        this.executor.execute(new WriteTask(logEvent));
    }

    private void addCommonParams(Map<String, String> output) {
        // Session params are read again for every event and overwrite earlier values with the same
        // key. All the common params then overwrite same-named keys in the event's own params: an
        // event that carries session_id x, when the config returns y, is stored with y.
        this.params.putAll(this.config.getSessionParams(this.context));
        output.putAll(this.params);
    }
}
