/*
 * A cache request that, when received, delegates to the DistributedCache service's
 * onKeyIteratorRequest; it adds nothing beyond what DistributedCacheRequest carries.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;

/**
 * Asks a storage member for the keys of its part of a cache.
 */
public class DistributedCache$KeyIteratorRequest
        extends DistributedCacheRequest
    {
    public DistributedCache$KeyIteratorRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$KeyIteratorRequest.class;
        }

    /**
     * The cast requires the receiving service to be a DistributedCache.
     */
    public void onReceived()
        {
        ((DistributedCache) getService()).onKeyIteratorRequest(this);
        }
    }
