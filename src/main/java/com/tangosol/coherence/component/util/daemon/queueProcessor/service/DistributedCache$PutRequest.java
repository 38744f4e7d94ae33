package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;

/**
 * Asks the primary owner of the key to store the value; the primary relays it
 * to the backup owners, holding its own reply until they have all answered.
 */
public class DistributedCache$PutRequest
        extends DistributedCacheRequest
    {
    private boolean __m_Primary;
    private transient DistributedCache$Response __m_PrimaryResponse;

    public DistributedCache$PutRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$PutRequest.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onPutRequest(this);
        }

    /**
     * A relayed request is answered by every backup owner (or they left): the
     * held reply of the primary goes to the client.
     */
    public void onPollClosed(Poll poll)
        {
        DistributedCache$Response response = getPrimaryResponse();
        if (response != null)
            {
            getService().send(response);
            }
        }

    /**
     * @return true for the request to the primary owner, false for the one relayed to backups
     */
    public boolean isPrimary()
        {
        return __m_Primary;
        }

    public void setPrimary(boolean fPrimary)
        {
        __m_Primary = fPrimary;
        }

    /**
     * @return the primary's reply to the client, held by the relayed request
     */
    public DistributedCache$Response getPrimaryResponse()
        {
        return __m_PrimaryResponse;
        }

    public void setPrimaryResponse(DistributedCache$Response response)
        {
        __m_PrimaryResponse = response;
        }
    }
