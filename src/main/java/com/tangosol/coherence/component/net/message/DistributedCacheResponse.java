/*
 * A reply to a cache request: an int result code plus an arbitrary value. respondTo on the base
 * class addresses it back to the request's sender and poll.
 */
package com.tangosol.coherence.component.net.message;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * The reply to a cache request: a result code and a value.
 */
public class DistributedCacheResponse
        extends Message
    {
    /**
     * These are the codes setResult stores. An unset result is 0, which reads as RESULT_SUCCESS.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_RETRY   = 2;

    private int    __m_Result;
    private Object __m_Value;

    public DistributedCacheResponse(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public int getResult()
        {
        return __m_Result;
        }

    public void setResult(int nResult)
        {
        __m_Result = nResult;
        }

    public Object getValue()
        {
        return __m_Value;
        }

    public void setValue(Object oValue)
        {
        __m_Value = oValue;
        }
    }
