package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;

import java.util.AbstractMap;
import java.util.Set;

/**
 * STUB (to be written): the object view of a cache handed out by ensureCache.
 */
public class DistributedCache$ViewMap
        extends    AbstractMap
        implements NamedCache, ObservableMap
    {
    private final DistributedCache __m_Service;
    private NamedCache  __m_BinaryMap;
    private ClassLoader __m_ClassLoader;
    private volatile boolean __m_Active = true;

    public DistributedCache$ViewMap(String sName, Component componentParent, boolean fInitialize)
        {
        __m_Service = (DistributedCache) componentParent;
        }

    public static Class get_CLASS()
        {
        return DistributedCache$ViewMap.class;
        }

    public void setBinaryMap(NamedCache map) { __m_BinaryMap = map; }
    public ClassLoader getClassLoader() { return __m_ClassLoader; }
    public void setClassLoader(ClassLoader loader) { __m_ClassLoader = loader; }
    public boolean isActive() { return __m_Active; }
    public void invalidate() { __m_Active = false; }
    public String getCacheName() { return __m_BinaryMap.getCacheName(); }
    public CacheService getCacheService() { return __m_Service; }
    public void addMapListener(MapListener listener) { }
    public void removeMapListener(MapListener listener) { }
    public Set entrySet() { throw new UnsupportedOperationException(); }
    }
