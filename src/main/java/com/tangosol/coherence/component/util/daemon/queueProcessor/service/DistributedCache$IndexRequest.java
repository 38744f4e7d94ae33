/*
 * Carries an order to add or remove an index from a client to a storage member, where onReceived
 * hands it to the service's onIndexRequest. The extractor and comparator are transient, so default
 * serialization skips them. writeObject appends them as one Binary holding a two-element array,
 * and readObject restores them in that order. A failure to rebuild them does not abort
 * deserialization: it is stored and exposed through getException for the handler to act on.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.DistributedCacheRequest;
import com.tangosol.util.Binary;
import com.tangosol.util.ValueExtractor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;

/**
 * Adds (or removes) an index of a cache at a storage member. The extractor
 * and comparator travel as bytes; failing to read them back is kept as the
 * request's exception.
 */
public class DistributedCache$IndexRequest
        extends DistributedCacheRequest
    {
    private boolean __m_Add;
    private boolean __m_Ordered;
    private transient ValueExtractor __m_Extractor;
    private transient Comparator     __m_Comparator;
    /**
     * Set only by readObject, when the Binary cannot be turned back into the extractor and
     * comparator; there is no setter.
     */
    private transient Exception      __m_Exception;

    public DistributedCache$IndexRequest(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$IndexRequest.class;
        }

    public void onReceived()
        {
        ((DistributedCache) getService()).onIndexRequest(this);
        }

    public boolean isAdd()
        {
        return __m_Add;
        }

    public void setAdd(boolean fAdd)
        {
        __m_Add = fAdd;
        }

    public boolean isOrdered()
        {
        return __m_Ordered;
        }

    public void setOrdered(boolean fOrdered)
        {
        __m_Ordered = fOrdered;
        }

    public ValueExtractor getExtractor()
        {
        return __m_Extractor;
        }

    public void setExtractor(ValueExtractor extractor)
        {
        __m_Extractor = extractor;
        }

    public Comparator getComparator()
        {
        return __m_Comparator;
        }

    public void setComparator(Comparator comparator)
        {
        __m_Comparator = comparator;
        }

    /**
     * @return the failure to read the extractor or comparator, or null
     */
    public Exception getException()
        {
        return __m_Exception;
        }

    private void writeObject(ObjectOutputStream out)
            throws IOException
        {
        out.defaultWriteObject();
        // Both objects go into one array so that a single Binary carries them: index 0 is the
        // extractor and index 1 the comparator, the order readObject relies on.
        out.writeObject(DistributedCache$ConverterToInternal.toBinary(new Object[] {getExtractor(), getComparator()}));
        }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
        in.defaultReadObject();
        // The Binary is read outside the try, so a failure of the stream itself still propagates
        // as IOException or ClassNotFoundException.
        Binary bin = (Binary) in.readObject();
        try
            {
            // The objects are rebuilt with this class's own class loader.
            Object[] ao = (Object[]) DistributedCache$ConverterFromInternal.fromBinary(bin, getClass().getClassLoader());
            setExtractor((ValueExtractor) ao[0]);
            setComparator((Comparator) ao[1]);
            }
        catch (Exception e)
            {
            // The message still deserializes; the extractor and comparator stay null, or only the
            // extractor is set if the second cast fails.
            __m_Exception = e;
            }
        }
    }
