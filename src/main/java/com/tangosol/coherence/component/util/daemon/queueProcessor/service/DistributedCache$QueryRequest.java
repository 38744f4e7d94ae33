package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;
import com.tangosol.util.Binary;
import com.tangosol.util.Filter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Asks a storage member for the entries (or keys) of its part of a cache that
 * match the filter (null matches all). The filter travels as bytes; failing to
 * read it back is kept as the request's exception.
 */
public class DistributedCache$QueryRequest
        extends DistributedCacheRequest
    {
    private boolean __m_KeysOnly;
    private transient Filter    __m_Filter;
    private transient Exception __m_Exception;

    public DistributedCache$QueryRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$QueryRequest.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onQueryRequest(this);
        }

    public Filter getFilter()
        {
        return __m_Filter;
        }

    public void setFilter(Filter filter)
        {
        __m_Filter = filter;
        }

    public boolean isKeysOnly()
        {
        return __m_KeysOnly;
        }

    public void setKeysOnly(boolean fKeysOnly)
        {
        __m_KeysOnly = fKeysOnly;
        }

    /**
     * @return the failure to read the filter, or null
     */
    public Exception getException()
        {
        return __m_Exception;
        }

    private void writeObject(ObjectOutputStream out)
            throws IOException
        {
        out.defaultWriteObject();
        out.writeObject(DistributedCache$ConverterToInternal.toBinary(getFilter()));
        }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
        in.defaultReadObject();
        Binary bin = (Binary) in.readObject();
        try
            {
            setFilter((Filter) DistributedCache$ConverterFromInternal.fromBinary(bin, getClass().getClassLoader()));
            }
        catch (Exception e)
            {
            __m_Exception = e;
            }
        }
    }
