/*
 * Goes to every storage member through BinaryMap.pollAll; containsValue returns true as soon as
 * any reply value is Boolean.TRUE.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;

/**
 * Asks a storage member whether its part of the cache holds the value.
 */
public class DistributedCache$ContainsValueRequest
        extends DistributedCacheRequest
    {
    public DistributedCache$ContainsValueRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$ContainsValueRequest.class;
        }

    /**
     * Runs on each storage member; the cast requires a DistributedCache service, and
     * onContainsValueRequest searches that member's part.
     */
    public void onReceived()
        {
        ((DistributedCache) getService()).onContainsValueRequest(this);
        }
    }
