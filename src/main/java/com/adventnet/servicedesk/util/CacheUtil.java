package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

/**
 * The product's cache, over the persistence framework's cache: a value stays until one of the
 * tables it was read from is written. The LRU maps are named groups of such values.
 */
public class CacheUtil {
    private CacheUtil() {
    }

    /** Null on a miss. */
    public static Object getFromCache(String key) {
        return CacheManager.getCacheRepository().getFromCache(key, null, false);
    }

    public static void addToCache(String key, Object value, List<String> tableNames) {
        CacheManager.getCacheRepository().addToCache(key, value, tableNames);
    }

    public static Object getFromLRUCache(String mapName, Object key) {
        return getFromCache(mapName + ":" + key);
    }

    public static void addToLRUCache(String mapName, Object key, Object value, List<String> tableNames) {
        addToCache(mapName + ":" + key, value, tableNames);
    }
}
