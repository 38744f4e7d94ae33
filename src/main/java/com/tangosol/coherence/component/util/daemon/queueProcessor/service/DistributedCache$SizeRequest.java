/*
 * A cache request that, on receipt, delegates to the DistributedCache service's onSizeRequest; it
 * declares no fields, so everything it carries comes from DistributedCacheRequest.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;

/**
 * Asks a storage member for the size of its part of a cache.
 */
public class DistributedCache$SizeRequest
        extends DistributedCacheRequest
    {
    public DistributedCache$SizeRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$SizeRequest.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onSizeRequest(this);
        }
    }
