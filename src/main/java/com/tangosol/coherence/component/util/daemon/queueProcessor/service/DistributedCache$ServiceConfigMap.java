package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$ServiceConfigMap;

/**
 * The service config map: the '$' entry, the bucket entries (Integer keys) and the cache entries (String keys).
 */
public class DistributedCache$ServiceConfigMap
        extends Service$ServiceConfigMap
    {
    public DistributedCache$ServiceConfigMap(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$ServiceConfigMap.class;
        }
    }
