package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.DistributedCacheResponse;

/**
 * The reply to a request of the service: a result code and a value.
 */
public class DistributedCache$Response
        extends DistributedCacheResponse
    {
    public DistributedCache$Response(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$Response.class;
        }
    }
