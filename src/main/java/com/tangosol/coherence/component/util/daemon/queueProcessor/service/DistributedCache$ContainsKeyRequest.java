/*
 * Carries a key lookup to its primary owner; BinaryMap.containsKey sends it through pollOwner and
 * answers true only for a Boolean.TRUE reply value.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;

/**
 * Asks the primary owner of the key whether the cache holds it.
 */
public class DistributedCache$ContainsKeyRequest
        extends DistributedCacheRequest
    {
    public DistributedCache$ContainsKeyRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$ContainsKeyRequest.class;
        }

    /**
     * Runs on the owner; the cast requires a DistributedCache service, whose onContainsKeyRequest
     * does the check.
     */
    public void onReceived()
        {
        ((DistributedCache) getService()).onContainsKeyRequest(this);
        }
    }
