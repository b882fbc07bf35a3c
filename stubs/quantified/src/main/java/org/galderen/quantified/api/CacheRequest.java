package org.galderen.quantified.api;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the Quantified API's cache: held in memory, entries expire after the time to live,
 * and past the entry limit the least recently used entry is dropped.
 */
public final class CacheRequest {
    private final String name;
    private long ttlNanos = Long.MAX_VALUE;
    private long maxEntries = Long.MAX_VALUE;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

    private record Entry(Object value, long storedAt) {
    }

    CacheRequest(String name) {
        this.name = name;
    }

    /**
     * Keeps the cache in memory only; this replacement has no other store.
     */
    public CacheRequest memoryOnly() {
        return this;
    }

    public synchronized CacheRequest ttl(Duration ttl) {
        this.ttlNanos = ttl.toNanos();
        return this;
    }

    public synchronized CacheRequest maxEntries(long maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    /**
     * The live value for key, or else what loader gives; a null from loader is returned and not
     * stored.
     */
    public Object get(String key, Supplier<?> loader) {
        synchronized (this) {
            Entry entry = entries.get(key);
            if (entry != null) {
                if (live(entry, System.nanoTime())) {
                    return entry.value;
                }
                entries.remove(key);
            }
        }
        Object loaded = loader.get();
        if (loaded != null) {
            put(key, loaded);
        }
        return loaded;
    }

    public synchronized void put(String key, Object value) {
        long now = System.nanoTime();
        entries.put(key, new Entry(value, now));
        entries.values().removeIf(entry -> !live(entry, now));
        while (entries.size() > maxEntries) {
            Map.Entry<String, Entry> eldest = entries.entrySet().iterator().next();
            entries.remove(eldest.getKey());
        }
    }

    private boolean live(Entry entry, long now) {
        return now - entry.storedAt < ttlNanos;
    }

    @Override
    public String toString() {
        return "CacheRequest[" + name + "]";
    }
}
