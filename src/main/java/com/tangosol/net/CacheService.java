/*
 * Declares a cache service's lifecycle (start, isRunning, shutdown) and its named caches, which
 * can be obtained by name, released, destroyed or listed.
 */
package com.tangosol.net;

import java.util.Enumeration;

/**
 * A clustered service that holds named caches.
 */
public interface CacheService
    {
    public NamedCache ensureCache(String sName, ClassLoader loader);

    public void releaseCache(NamedCache cache);

    public void destroyCache(NamedCache cache);

    public Enumeration getCacheNames();

    public boolean isRunning();

    public void start();

    public void shutdown();
    }
