package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.util.Binary;

import java.util.AbstractMap;

/**
 * An entry of Binary key and value, as a query returns it; while conversion is
 * active, getKey and getValue deserialize them. It travels with conversion off.
 */
public class DistributedCache$Storage$BinaryEntry
        extends AbstractMap.SimpleImmutableEntry
    {
    private transient ClassLoader __m_ClassLoader;
    private transient boolean     __m_ConversionActive = true;

    public DistributedCache$Storage$BinaryEntry(Binary binKey, Binary binValue, ClassLoader loader)
        {
        super(binKey, binValue);
        __m_ClassLoader = loader;
        }

    public Object getKey()
        {
        return convert(super.getKey());
        }

    public Object getValue()
        {
        return convert(super.getValue());
        }

    public void setConversionActive(boolean fActive)
        {
        __m_ConversionActive = fActive;
        }

    protected Object convert(Object o)
        {
        return __m_ConversionActive
                ? DistributedCache$ConverterFromInternal.fromBinary((Binary) o, __m_ClassLoader) : o;
        }
    }
