package com.tangosol.net;

import java.util.Map;

/**
 * A Map held by a cache service under a name.
 */
public interface NamedCache
        extends Map
    {
    public String getCacheName();

    public CacheService getCacheService();
    }
