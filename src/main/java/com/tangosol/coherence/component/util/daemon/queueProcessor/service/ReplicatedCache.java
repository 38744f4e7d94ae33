package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.util.SafeHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the replicated cache service (the lock map's service): the
 * members of the cluster are in one JVM, so the members that run the same
 * replicated service name share one map per cache name, which is the
 * replication. Made by Cluster.ensureService(name, "ReplicatedCache").
 */
public class ReplicatedCache
        implements CacheService
    {
    /** Service name -> (cache name -> shared map), for the whole JVM. */
    private static final Map __s_Caches = new HashMap();

    private final String     __m_ServiceName;
    private volatile boolean __m_Running;

    public ReplicatedCache(String sServiceName)
        {
        __m_ServiceName = sServiceName;
        }

    public String getServiceName()
        {
        return __m_ServiceName;
        }

    public boolean isRunning()
        {
        return __m_Running;
        }

    public void start()
        {
        __m_Running = true;
        }

    public void shutdown()
        {
        __m_Running = false;
        }

    /**
     * @return this member's view of the shared map of that name
     */
    public NamedCache ensureCache(String sName, ClassLoader loader)
        {
        if (!isRunning())
            {
            throw new IllegalStateException("Service is not running: " + __m_ServiceName);
            }
        synchronized (__s_Caches)
            {
            Map map = (Map) getCaches().get(sName);
            if (map == null)
                {
                getCaches().put(sName, map = new SafeHashMap());
                }
            return new ReplicatedCache$CacheMap(this, sName, map);
            }
        }

    public void releaseCache(NamedCache cache)
        {
        }

    public void destroyCache(NamedCache cache)
        {
        synchronized (__s_Caches)
            {
            getCaches().remove(cache.getCacheName());
            }
        }

    public Enumeration getCacheNames()
        {
        synchronized (__s_Caches)
            {
            return Collections.enumeration(new ArrayList(getCaches().keySet()));
            }
        }

    /**
     * @return the shared maps of this service name
     */
    private Map getCaches()
        {
        Map map = (Map) __s_Caches.get(__m_ServiceName);
        if (map == null)
            {
            __s_Caches.put(__m_ServiceName, map = new HashMap());
            }
        return map;
        }
    }
