/*
 * A message that carries one cache change to the listening members; on arrival it hands itself to
 * the service's onMapEvent. The cache is identified twice, by a numeric id and by name, and the
 * key and values are plain Objects stored exactly as the sender set them.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * A change of a cache, sent by the storage member that made it to the members
 * listening to that cache.
 */
public class DistributedCache$MapEvent
        extends Message
    {
    /**
     * Paired with the cache name; the two are set independently, and nothing here checks that they
     * agree.
     */
    private long   __m_CacheId;
    private String __m_CacheName;
    private int    __m_EventId;
    private Object __m_Key;
    private Object __m_OldValue;
    private Object __m_NewValue;

    public DistributedCache$MapEvent(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$MapEvent.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onMapEvent(this);
        }

    public long getCacheId()
        {
        return __m_CacheId;
        }

    public void setCacheId(long lCacheId)
        {
        __m_CacheId = lCacheId;
        }

    public String getCacheName()
        {
        return __m_CacheName;
        }

    public void setCacheName(String sName)
        {
        __m_CacheName = sName;
        }

    /**
     * @return MapEvent.ENTRY_INSERTED, ENTRY_UPDATED or ENTRY_DELETED
     */
    public int getEventId()
        {
        return __m_EventId;
        }

    /**
     * Stored as given; values other than the three documented constants are not rejected.
     */
    public void setEventId(int nId)
        {
        __m_EventId = nId;
        }

    public Object getKey()
        {
        return __m_Key;
        }

    public void setKey(Object oKey)
        {
        __m_Key = oKey;
        }

    /**
     * Nothing ties the old and new values to the event id, and either may be null.
     */
    public Object getOldValue()
        {
        return __m_OldValue;
        }

    public void setOldValue(Object oValue)
        {
        __m_OldValue = oValue;
        }

    public Object getNewValue()
        {
        return __m_NewValue;
        }

    public void setNewValue(Object oValue)
        {
        __m_NewValue = oValue;
        }
    }
