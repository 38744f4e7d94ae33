/*
 * Carries a clear of one cache to a storage member; the receiving side hands the work to the
 * service.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;

/**
 * Asks a storage member to clear its part of a cache.
 */
public class DistributedCache$ClearRequest
        extends DistributedCacheRequest
    {
    public DistributedCache$ClearRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$ClearRequest.class;
        }

    /**
     * Runs on the receiving member: the cast means this message works only under a
     * DistributedCache, and onClearRequest does the clearing.
     */
    public void onReceived()
        {
        ((DistributedCache) getService()).onClearRequest(this);
        }
    }
