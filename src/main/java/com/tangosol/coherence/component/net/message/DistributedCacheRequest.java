/*
 * A cache request message: it names a cache by id and carries a key and a value as Binary. These
 * sit in non-transient fields, so Java serialization in Message.writeObject writes them with the
 * message.
 */
package com.tangosol.coherence.component.net.message;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.util.Binary;

/**
 * A request about one cache, answered by each member it goes to.
 */
public class DistributedCacheRequest
        extends Message
    {
    private long   __m_CacheId;
    private Binary __m_Key;
    private Binary __m_Value;

    public DistributedCacheRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    /**
     * The sender gets a new Poll for each request. isFinalResponse is not overridden, so every
     * reply counts as final, and the poll closes once each addressed member has replied once or
     * left.
     */
    public Poll instantiatePoll()
        {
        return new Poll();
        }

    public long getCacheId()
        {
        return __m_CacheId;
        }

    public void setCacheId(long lCacheId)
        {
        __m_CacheId = lCacheId;
        }

    public Binary getKey()
        {
        return __m_Key;
        }

    public void setKey(Binary binKey)
        {
        __m_Key = binKey;
        }

    public Binary getValue()
        {
        return __m_Value;
        }

    public void setValue(Binary binValue)
        {
        __m_Value = binValue;
        }
    }
