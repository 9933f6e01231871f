// Stand-in for the vendor persistence framework's CacheManager: access to the one cache repository.
package com.adventnet.persistence.cache;

public class CacheManager {
    private static final CacheRepository REPOSITORY = new CacheRepository();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }
}
