package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;

/**
 * Asks an overloaded member for some of its primary buckets. It is answered
 * by a plain Response, or by the TransferRequests of the buckets, the last of
 * which has both the last-bucket and the last-cache flag.
 */
public class DistributedCache$DistributionRequest
        extends Message
    {
    private int __m_BucketsCount;

    public DistributedCache$DistributionRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$DistributionRequest.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onDistributionRequest(this);
        }

    public Poll instantiatePoll()
        {
        return new Poll();
        }

    public boolean isFinalResponse(Message msgReply)
        {
        if (msgReply instanceof DistributedCache$TransferRequest)
            {
            DistributedCache$TransferRequest msgTransfer = (DistributedCache$TransferRequest) msgReply;
            return msgTransfer.isLastBucket() && msgTransfer.isLastCache();
            }
        return true;
        }

    public void onPollClosed(Poll poll)
        {
        ((DistributedCache) getService()).onDistributionRequestCompleted();
        }

    public int getBucketsCount()
        {
        return __m_BucketsCount;
        }

    public void setBucketsCount(int cBuckets)
        {
        __m_BucketsCount = cBuckets;
        }
    }
