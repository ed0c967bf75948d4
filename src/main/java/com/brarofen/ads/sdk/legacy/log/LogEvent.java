/*
 * Describes one log entry: its name, its parameter map, its creation time and its priority.
 */
package com.brarofen.ads.sdk.legacy.log;

import java.util.Map;

public class LogEvent {
    /**
     * REAL_TIME has the value 100 and NORMAL has 0; LogReporter treats REAL_TIME as a request for
     * an immediate upload.
     */
    public enum Priority {
        NORMAL(0),
        REAL_TIME(100);

        private int value;

        private Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public final String eventName;
    /**
     * The reference is final but the map is mutable; LogReporter adds the common params to it on
     * the executor before storing the event.
     */
    public final Map<String, String> params;
    public final long timestamp;
    public final Priority type;

    LogEvent(String eventName, Map<String, String> params, long timestamp, Priority type) {
        this.eventName = eventName;
        this.params = params;
        this.timestamp = timestamp;
        this.type = type;
    }
}
