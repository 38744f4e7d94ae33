package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

/**
 * Carries the entries of one cache for one bucket (primary or backup) to its
 * new owner. A primary transfer is also a reply to the DistributionRequest.
 * The reply's value is RESPONSE_RELEASE, RESPONSE_INCOMPLETE, RESPONSE_REJECT
 * or the backup slot the recipient gave the sender.
 */
public class DistributedCache$TransferRequest
        extends Message
    {
    public static final int RESPONSE_RELEASE    = 0;
    public static final int RESPONSE_REJECT     = -1;
    public static final int RESPONSE_INCOMPLETE = -2;

    private int         __m_Bucket;
    private long        __m_CacheId;
    private Map.Entry[] __m_Entries;
    private boolean     __m_LastBucket;
    private boolean     __m_LastCache;
    private int         __m_Store;

    public DistributedCache$TransferRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$TransferRequest.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onTransferRequest(this);
        }

    public Poll instantiatePoll()
        {
        return new Poll();
        }

    /**
     * Exactly once per request: the recipient's answer, or RESPONSE_REJECT if it left.
     */
    public void onPollClosed(Poll poll)
        {
        List listResponses = poll.getResponses();
        int  iResult       = listResponses.isEmpty() ? RESPONSE_REJECT :
                ((Integer) ((DistributedCache$Response) listResponses.get(0)).getValue()).intValue();
        ((DistributedCache) getService()).onTransferRequestCompleted(this, iResult);
        }

    public int getBucket()
        {
        return __m_Bucket;
        }

    public void setBucket(int iBucket)
        {
        __m_Bucket = iBucket;
        }

    /**
     * @return the cache id, or -1 for a bucket with no data
     */
    public long getCacheId()
        {
        return __m_CacheId;
        }

    public void setCacheId(long lCacheId)
        {
        __m_CacheId = lCacheId;
        }

    public Map.Entry[] getEntries()
        {
        return __m_Entries;
        }

    /**
     * Keep serializable copies of the entries.
     */
    public void setEntries(Map.Entry[] aEntry)
        {
        Map.Entry[] aCopy = new Map.Entry[aEntry.length];
        for (int i = 0; i < aEntry.length; i++)
            {
            aCopy[i] = new AbstractMap.SimpleImmutableEntry(aEntry[i].getKey(), aEntry[i].getValue());
            }
        __m_Entries = aCopy;
        }

    public boolean isLastBucket()
        {
        return __m_LastBucket;
        }

    public void setLastBucket(boolean fLast)
        {
        __m_LastBucket = fLast;
        }

    public boolean isLastCache()
        {
        return __m_LastCache;
        }

    public void setLastCache(boolean fLast)
        {
        __m_LastCache = fLast;
        }

    /**
     * @return 0 for primary data, else the backup slot
     */
    public int getStore()
        {
        return __m_Store;
        }

    public void setStore(int iStore)
        {
        __m_Store = iStore;
        }
    }
