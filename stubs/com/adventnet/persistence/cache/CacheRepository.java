// Stand-in for the vendor persistence framework's CacheRepository: values cached under a key and
// dropped when any of their tables is written.
package com.adventnet.persistence.cache;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository {
    private final Map<Object, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        final Object value;
        final Set<String> tables = new HashSet<>();

        Entry(Object value, List<?> tableNames) {
            this.value = value;
            if (tableNames != null) {
                tableNames.forEach(name -> tables.add(name.toString().toUpperCase()));
            }
        }
    }

    /** The cached value, or null on a miss. The flag is not used. */
    public Object getFromCache(Object key, List<?> tableNames, boolean flag) {
        Entry entry = entries.get(key);
        return entry == null ? null : entry.value;
    }

    public void addToCache(Object key, Object value, List<?> tableNames) {
        entries.put(key, new Entry(value, tableNames));
    }

    /** Drops every entry tied to the table; called by the framework whenever it writes a table. */
    public void invalidate(String tableName) {
        String table = tableName.toUpperCase();
        entries.values().removeIf(entry -> entry.tables.contains(table));
    }
}
