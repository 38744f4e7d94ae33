package com.tangosol.net;

import com.tangosol.coherence.component.util.BackingMapManagerContext;

import java.util.Map;

/**
 * Makes and releases the maps that hold a cache service's primary data.
 */
public interface BackingMapManager
    {
    public void init(BackingMapManagerContext context);

    public Map instantiateBackingMap(String sName);

    public void releaseBackingMap(String sName, Map map);
    }
