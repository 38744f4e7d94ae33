package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;

import java.util.AbstractMap;
import java.util.Set;

/**
 * STUB (to be written): the client map of Binary keys and values.
 */
public class DistributedCache$BinaryMap
        extends    AbstractMap
        implements NamedCache, ObservableMap
    {
    private final DistributedCache __m_Service;
    private long   __m_CacheId;
    private String __m_CacheName;
    private final Set __m_MapListeners = new java.util.concurrent.CopyOnWriteArraySet();

    public DistributedCache$BinaryMap(String sName, Component componentParent, boolean fInitialize)
        {
        __m_Service = (DistributedCache) componentParent;
        }

    public static Class get_CLASS()
        {
        return DistributedCache$BinaryMap.class;
        }

    public long getCacheId() { return __m_CacheId; }
    public void setCacheId(long lCacheId) { __m_CacheId = lCacheId; }
    public String getCacheName() { return __m_CacheName; }
    public void setCacheName(String sName) { __m_CacheName = sName; }
    public CacheService getCacheService() { return __m_Service; }
    public Set getMapListeners() { return __m_MapListeners; }
    public void addMapListener(MapListener listener) { }
    public void removeMapListener(MapListener listener) { }
    public Set entrySet() { throw new UnsupportedOperationException(); }
    }
