package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;

/**
 * Asks the primary owner of the key to remove it; relayed to the backup owners
 * as a PutRequest is.
 */
public class DistributedCache$RemoveRequest
        extends DistributedCache$PutRequest
    {
    public DistributedCache$RemoveRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$RemoveRequest.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onRemoveRequest(this);
        }
    }
