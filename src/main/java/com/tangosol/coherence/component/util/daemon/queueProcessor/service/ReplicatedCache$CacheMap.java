/*
 * Gives one member a named cache view over a Map that the service hands in. get, put and entrySet
 * go straight to that map, so views built over the same map see each other's writes. Other Map
 * operations, such as size, come from AbstractMap and work through entrySet. The name and service
 * are returned as they were given.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A member's view of a cache of the replicated cache stand-in: the map
 * shared by the members running the service.
 */
public class ReplicatedCache$CacheMap
        extends    AbstractMap
        implements NamedCache
    {
    private final ReplicatedCache __m_Service;
    private final String          __m_CacheName;
    /**
     * The map is held by reference and not copied, so every write through this view changes the
     * caller's map.
     */
    private final Map             __m_Map;

    public ReplicatedCache$CacheMap(ReplicatedCache service, String sName, Map map)
        {
        __m_Service   = service;
        __m_CacheName = sName;
        __m_Map       = map;
        }

    public String getCacheName()
        {
        return __m_CacheName;
        }

    public CacheService getCacheService()
        {
        return __m_Service;
        }

    public Object get(Object oKey)
        {
        return __m_Map.get(oKey);
        }

    public Object put(Object oKey, Object oValue)
        {
        return __m_Map.put(oKey, oValue);
        }

    public Set entrySet()
        {
        return __m_Map.entrySet();
        }
    }
