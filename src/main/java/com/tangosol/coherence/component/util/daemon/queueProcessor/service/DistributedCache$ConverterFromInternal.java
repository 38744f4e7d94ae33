/*
 * Turns a Binary back into an object: Message.readObject reads it through a DataInputStream and
 * resolves classes with the loader set on this converter. It is the reverse of
 * ConverterToInternal.toBinary.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.util.Binary;
import com.tangosol.util.Converter;
import com.tangosol.util.WrapperException;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Converts the internal (serialized Binary) form back to the object, with the
 * classes of its ClassLoader.
 */
public class DistributedCache$ConverterFromInternal
        extends    Component
        implements Converter
    {
    /**
     * Loader used by convert; it is null until setClassLoader is called, and convert passes
     * whatever is set.
     */
    private ClassLoader __m_ClassLoader;

    public DistributedCache$ConverterFromInternal(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$ConverterFromInternal.class;
        }

    public Object convert(Object o)
        {
        // The input must be a Binary; anything else fails the cast with ClassCastException.
        return fromBinary((Binary) o, getClassLoader());
        }

    /**
     * @return the object read back from the Binary made by ConverterToInternal
     */
    public static Object fromBinary(Binary bin, ClassLoader loader)
        {
        try
            {
            return Message.readObject(new DataInputStream(bin.getInputStream()), loader);
            }
        catch (IOException e)
            {
            // The checked IOException is wrapped in WrapperException, which is unchecked, so
            // fromBinary needs no throws clause.
            throw new WrapperException(e);
            }
        }

    public ClassLoader getClassLoader()
        {
        return __m_ClassLoader;
        }

    public void setClassLoader(ClassLoader loader)
        {
        __m_ClassLoader = loader;
        }
    }
