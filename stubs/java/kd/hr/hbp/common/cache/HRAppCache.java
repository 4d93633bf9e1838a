/*
 * Stand-in for the HR base platform: the application cache, one in-memory map per region.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRAppCache {
    private static final Map<String, IHRAppCache> REGIONS = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, name -> new IHRAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        });
    }

    /**
     * Empties every region, as a new process starts the cache.
     */
    public static void reset() {
        REGIONS.clear();
    }
}
