/*
 * Adds no behaviour to BackingMapManagerContext: the constructor only passes its name, parent and
 * initialize flag up, and get_CLASS returns this subclass.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.BackingMapManagerContext;

/**
 * The context the service's BackingMapManager is initialized with.
 */
public class DistributedCache$BackingMapContext
        extends BackingMapManagerContext
    {
    public DistributedCache$BackingMapContext(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$BackingMapContext.class;
        }
    }
