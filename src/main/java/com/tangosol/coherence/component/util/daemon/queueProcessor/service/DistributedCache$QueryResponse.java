package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * The keys or entries of a storage member's part of a cache that match a
 * query, the count available for a LimitFilter, or the failure of the query.
 */
public class DistributedCache$QueryResponse
        extends Message
    {
    private Object[]         __m_Result;
    private int              __m_Available;
    private RuntimeException __m_Exception;

    public DistributedCache$QueryResponse(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$QueryResponse.class;
        }

    /**
     * @return the keys (Binary) or entries (Storage$BinaryEntry), or null if the member has no such cache
     */
    public Object[] getResult()
        {
        return __m_Result;
        }

    public void setResult(Object[] aoResult)
        {
        __m_Result = aoResult;
        }

    public int getAvailable()
        {
        return __m_Available;
        }

    public void setAvailable(int cAvailable)
        {
        __m_Available = cAvailable;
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
