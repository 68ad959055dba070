/*
 * Stand-in for the platform's shared key/value cache of one region: an in-process map of string
 * values, each with an optional lifetime after which it is gone.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        private final String value;
        private final long expiresAt;

        private Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    DistributeSessionlessCache() {
    }

    /** The value under the key, or null when there is none or its lifetime has ended. */
    public String get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= entry.expiresAt) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    /** Keeps the value until it is replaced. */
    public void put(String key, String value) {
        entries.put(key, new Entry(value, Long.MAX_VALUE));
    }

    /** Keeps the value for the given number of seconds. */
    public void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    /** Keeps the value for the given time. */
    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }
}
