package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;
import com.tangosol.coherence.component.net.message.DistributedCacheResponse;

import java.util.Iterator;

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
     * held reply of the primary goes to the client, failed if a backup failed.
     * A backup owner that is not yet one in its own view answers RESULT_RETRY:
     * the request goes to the backup owners again.
     */
    public void onPollClosed(Poll poll)
        {
        DistributedCache$Response response = getPrimaryResponse();
        if (response != null)
            {
            for (Iterator iter = poll.getResponses().iterator(); iter.hasNext(); )
                {
                DistributedCache$Response reply = (DistributedCache$Response) iter.next();
                if (reply.getResult() == DistributedCacheResponse.RESULT_RETRY)
                    {
                    setToMemberSet(((DistributedCache) getService()).getBackupOwners(getKey()));
                    getService().send(this);
                    return;
                    }
                if (reply.getResult() == DistributedCacheResponse.RESULT_FAILURE)
                    {
                    response.setResult(reply.getResult());
                    response.setValue(reply.getValue());
                    }
                }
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
