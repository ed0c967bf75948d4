/*
 * Uploads stored log events as one JSON POST, limited to one send per strategy period for each log
 * name. upload() runs LogRefreshTask, then uses body and strategy. It compares the time of the
 * last successful send, kept in shared preferences, with the strategy period. After a successful
 * post it trims exactly the bytes that were loaded. A failed post leaves both the store and the
 * timestamp unchanged, so the same events go out on a later call.
 */
package com.brarofen.ads.sdk.legacy.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.brarofen.ads.sdk.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Sends the stored events to the ad server's log endpoint: real-time ones at once, the others on the schedule.
public class LogUploader {

    public enum StrategyType {
        REAL_TIME,
        SCHEDULE
    }

    public static class Strategy {
        public final StrategyType type;
        /**
         * Milliseconds; upload compares it with the time passed since the last successful send.
         */
        public final long period;

        public Strategy(StrategyType type, long period) {
            this.type = type;
            this.period = period;
        }
    }

    private static final String TAG = LogUploader.class.getSimpleName();

    final LogStore store;
    // the body of the next upload (null when nothing is stored) and the strategy it goes by
    String body;
    Strategy strategy;

    private final Context context;
    private final LogConfig config;
    private final Gson gson = new Gson();
    /**
     * Set on each upload call and read by resolveStrategy to choose between the two configured
     * strategies.
     */
    private boolean realTime;

    public LogUploader(Context context, LogStore store, LogConfig config) {
        this.context = context;
        this.store = store;
        this.config = config;
    }

    // on the reporter's worker thread, after an event is stored
    public void upload(boolean realTime) {
        this.realTime = realTime;
        // Runs synchronously on the calling thread, before body is checked.
        new LogRefreshTask(this).run();
        if (body == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("wdj_ad_log", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // E.g. last send at 100000, now 130000, period 60000: 30000 < 60000, so nothing is sent
        // and the events stay stored. With no saved time the default is 0, so the first send goes
        // through unless period exceeds the current time.
        if (now - prefs.getLong(config.getName(), 0L) < strategy.period) {
            return;
        }
        // Read before the post, so the trim after it removes only the bytes that went into this
        // body.
        long sent = store.loadedLength;
        try {
            post(body);
            store.setOffset(sent);
            // The timestamp is saved only after a successful post; commit writes it synchronously.
            prefs.edit().putLong(config.getName(), now).commit();
        } catch (IOException e) {
            Log.w(TAG, "upload failed, kept for later", e);
        }
    }

    String buildBody(List<LogEvent> events) {
        if (events.isEmpty()) {
            // A null body tells upload() there is nothing to send.
            return null;
        }
        Map<String, Object> upload = new HashMap<String, Object>();
        upload.put("name", config.getName());
        upload.put("extras", config.getExtraParams(context));
        upload.put("events", events);
        return gson.toJson(upload);
    }

    Strategy resolveStrategy() {
        return realTime ? config.getRealTimeStrategy() : config.getScheduledStrategy();
    }

    private void post(String body) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", config.getName());
        // The log name goes both into the query and into the JSON body.
        HttpURLConnection connection = (HttpURLConnection) new URL(Utils.adServerUrl(context, "/log", params)).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status other than 200, even another 2xx, throws, so the store is not trimmed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }
}
