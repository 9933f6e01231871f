// Stand-in for the vendor persistence framework's CacheRepository: values cached under a key and
// dropped when any of their tables is written.
package com.adventnet.persistence.cache;

import com.calvodex.mdh.MDHThreadLocal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository {
    /** Keyed by [help desk of the thread (MDHThreadLocal), key]: each help desk has its own entries. */
    private final Map<List<Object>, Entry> entries = new ConcurrentHashMap<>();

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

    /** The value cached under the key for the current help desk, or null on a miss. The flag is not used. */
    public Object getFromCache(Object key, List<?> tableNames, boolean flag) {
        Entry entry = entries.get(scoped(key));
        return entry == null ? null : entry.value;
    }

    /** Caches the value under the key for the current help desk. */
    public void addToCache(Object key, Object value, List<?> tableNames) {
        entries.put(scoped(key), new Entry(value, tableNames));
    }

    private static List<Object> scoped(Object key) {
        return Arrays.asList(MDHThreadLocal.getHelpdesk(), key);
    }

    /** Drops every entry tied to the table, of every help desk; called by the framework whenever it writes a table. */
    public void invalidate(String tableName) {
        String table = tableName.toUpperCase();
        entries.values().removeIf(entry -> entry.tables.contains(table));
    }
}
