/*
 * Serializes an object with Message.writeObject into an in-memory byte buffer and wraps the bytes
 * in a Binary, the form ConverterFromInternal.fromBinary reads back.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.util.Binary;
import com.tangosol.util.Converter;
import com.tangosol.util.WrapperException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Converts an object to its internal (serialized Binary) form.
 */
public class DistributedCache$ConverterToInternal
        extends    Component
        implements Converter
    {
    public DistributedCache$ConverterToInternal(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$ConverterToInternal.class;
        }

    public Object convert(Object o)
        {
        return toBinary(o);
        }

    /**
     * @return the object serialized into a Binary
     */
    public static Binary toBinary(Object o)
        {
        try
            {
            // A new buffer for each call, so concurrent conversions share no state.
            ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
            Message.writeObject(new DataOutputStream(outBytes), o);
            // toByteArray returns a copy of the buffer's bytes, and the Binary is built from that
            // copy.
            return new Binary(outBytes.toByteArray());
            }
        catch (IOException e)
            {
            // IOException from writeObject becomes an unchecked WrapperException, so convert needs
            // no throws clause.
            throw new WrapperException(e);
            }
        }
    }
