/*
 * A cache request message that, once received, passes itself to the DistributedCache service's
 * onGetRequest; reading the value and replying are left to that handler.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;

/**
 * Asks the primary owner of the key for its value.
 */
public class DistributedCache$GetRequest
        extends DistributedCacheRequest
    {
    public DistributedCache$GetRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$GetRequest.class;
        }

    /**
     * The cast requires the receiving service to be a DistributedCache.
     */
    public void onReceived()
        {
        ((DistributedCache) getService()).onGetRequest(this);
        }
    }
