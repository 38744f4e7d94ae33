/*
 * A request that, on receipt, registers or unregisters the sender through the DistributedCache
 * service's onListenerRequest, with isAdd choosing which.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;

/**
 * Adds (or removes) the sender to the listeners of a cache at a storage
 * member; it gets no reply.
 */
public class DistributedCache$ListenerRequest
        extends DistributedCacheRequest
    {
    /**
     * True to add the sender as a listener, false to remove it.
     */
    private boolean __m_Add;

    public DistributedCache$ListenerRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$ListenerRequest.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onListenerRequest(this);
        }

    /**
     * Returning null means no Poll is created to collect replies, which fits a request that gets
     * no answer.
     */
    public Poll instantiatePoll()
        {
        return null;
        }

    public boolean isAdd()
        {
        return __m_Add;
        }

    public void setAdd(boolean fAdd)
        {
        __m_Add = fAdd;
        }
    }
