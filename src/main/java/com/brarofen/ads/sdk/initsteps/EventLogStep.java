/*
 * Connects the shared event bus to a LogReporter by turning every posted MuceBaseEvent into a log
 * entry, sent as real-time or normal according to the event's realTime flag. The constructor
 * subscribes to the bus at once, but the reporter is only created in onPrepare. Events posted in
 * between are buffered and replayed ahead of the next event that arrives after the reporter
 * exists. AdLogConfig supplies the log name, the session and extra parameters, and the upload
 * strategies.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;

import com.squareup.otto.Subscribe;
import com.brarofen.ads.sdk.AdsEventBusHolder;
import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.events.MuceBaseEvent;
import com.brarofen.ads.sdk.legacy.log.LogConfig;
import com.brarofen.ads.sdk.legacy.log.LogReporter;
import com.brarofen.ads.sdk.legacy.log.LogReporterProvider;
import com.brarofen.ads.sdk.legacy.log.LogUploader;
import com.brarofen.ads.sdk.legacy.log.NetworkType;
import com.brarofen.ads.sdk.legacy.util.NetworkUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class EventLogStep extends Ads.InitStep {
    /**
     * Null until onPrepare runs; handleEvent checks it to decide whether to buffer or to log.
     */
    private LogReporter logger;
    private Queue<MuceBaseEvent> pendingEvents;
    /**
     * Reused for every event and cleared before each one. This works because LogReporter copies
     * the map when the event is enqueued, so a later clear cannot change entries that are already
     * queued.
     */
    private final Map<String, String> eventParams;

    public EventLogStep() {
        super();
        this.eventParams = new HashMap<String, String>();
        // Because registration happens here, events can arrive before onPrepare has created the
        // reporter.
        AdsEventBusHolder.eventBus.register(this);
    }

    @Override
    protected void onInit(Context context, String appId, String appKey) {
    }

    @Override
    protected void onPrepare(Context context) throws Exception {
        this.logger = LogReporterProvider.getReporter(context, new AdLogConfig());
    }

    /**
     * Synchronized so that buffering, replay and the shared eventParams map are never used by two
     * posting threads at once.
     */
    @Subscribe
    public synchronized void handleEvent(MuceBaseEvent event) {
        // Events arriving before the reporter exists are queued and replayed once it is ready.
        if(this.logger == null) {
            if(this.pendingEvents == null) {
                this.pendingEvents = new LinkedList<MuceBaseEvent>();
            }

            this.pendingEvents.add(event);
            return;
        }

        // The queue is detached and set to null before replay, so the recursive calls below log
        // directly instead of queuing again. Queued events are logged in arrival order before the
        // current one: if A and B arrive before prepare and C after, the log order is A, B, C.
        if(this.pendingEvents != null) {
            Queue<MuceBaseEvent> queued = this.pendingEvents;
            this.pendingEvents = null;
            Iterator<MuceBaseEvent> i = queued.iterator();
            while(i.hasNext()) {
                this.handleEvent(i.next());
            }
        }

        this.eventParams.clear();
        event.putCommonParams(this.eventParams);
        // logRealTime makes the reporter ask its uploader for an immediate upload once the event
        // is stored.
        if(event.realTime) {
            this.logger.logRealTime(event.event, this.eventParams);
        }
        else {
            this.logger.log(event.event, this.eventParams);
        }
    }

    private static class AdLogConfig implements LogConfig {
        @Override
        public String getName() {
            return "adnetwork";
        }

        @Override
        public Map<String, String> getStaticParams(Context context) {
            return Collections.emptyMap();
        }

        /**
         * Maps NetworkUtil's code as the switch shows: -1 and any unknown code give NONE, 0 gives
         * MOBILE and 1 gives WIFI.
         */
        private static NetworkType currentNetworkType() {
            NetworkType type;
            switch (NetworkUtil.getActiveNetworkType()) {
                case -1:
                    type = NetworkType.NONE;
                    break;
                case 0:
                    type = NetworkType.MOBILE;
                    break;
                case 1:
                    type = NetworkType.WIFI;
                    break;
                default:
                    type = NetworkType.NONE;
                    break;
            }
            return type;
        }

        /**
         * The reporter calls this for every event it writes, so the network type and session id
         * reflect the moment of writing rather than the moment the reporter was created.
         */
        @Override
        public Map<String, String> getSessionParams(Context context) {
            Map<String, String> params = new HashMap<>();
            params.put("created_net_type", String.valueOf(currentNetworkType().getCode()));
            params.put("session_id", AdsEventBusHolder.sessionId);
            return params;
        }

        @Override
        public Map<String, String> getExtraParams(Context context) {
            Map<String, String> params = new HashMap<>();
            // Filled into a fresh map on each call, so the caller gets a snapshot of the shared
            // extra params at that moment.
            params.putAll(AdsEventBusHolder.extraLogParams);
            return params;
        }

        @Override
        public LogUploader.Strategy getRealTimeStrategy() {
            // Real-time uploads use a zero delay, while scheduled uploads use 3600000 ms, which is
            // one hour.
            return new LogUploader.Strategy(LogUploader.StrategyType.REAL_TIME, 0L);
        }

        @Override
        public LogUploader.Strategy getScheduledStrategy() {
            return new LogUploader.Strategy(LogUploader.StrategyType.SCHEDULE, 3600000L);
        }
    }
}
