package com.tangosol.net;

/**
 * Holder of the cache factory types.
 */
public class CacheFactory
    {
    /**
     * A factory of local caches.
     */
    public interface LocalCacheFactory
        {
        }
    }
