/*
 * A reply message holding either the Binary keys a storage member found or the RuntimeException
 * raised while getting them; it overrides no handler, so the requester reads both fields through
 * the getters.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.util.Binary;

/**
 * The keys of a storage member's part of a cache, or the failure to get them.
 */
public class DistributedCache$KeyIteratorResponse
        extends Message
    {
    private Binary[]         __m_Keys;
    /**
     * Null unless getting the keys failed; nothing here keeps this field and the keys consistent
     * with each other.
     */
    private RuntimeException __m_Exception;

    public DistributedCache$KeyIteratorResponse(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$KeyIteratorResponse.class;
        }

    public Binary[] getKeys()
        {
        return __m_Keys;
        }

    public void setKeys(Binary[] abinKeys)
        {
        __m_Keys = abinKeys;
        }

    public RuntimeException getException()
        {
        return __m_Exception;
        }

    public void setException(RuntimeException e)
        {
        __m_Exception = e;
        }
    }
