package com.tangosol.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Immutable byte content, compared in unsigned byte order.
 */
public class Binary
        implements Serializable, Comparable
    {
    private final byte[] __m_Bytes;

    /**
     * @param ab  the bytes, copied
     */
    public Binary(byte[] ab)
        {
        __m_Bytes = ab.clone();
        }

    public int length()
        {
        return __m_Bytes.length;
        }

    /**
     * @return a copy of the bytes
     */
    public byte[] toByteArray()
        {
        return __m_Bytes.clone();
        }

    public InputStream getInputStream()
        {
        return new ByteArrayInputStream(__m_Bytes);
        }

    public boolean equals(Object o)
        {
        return o == this || o instanceof Binary && Arrays.equals(__m_Bytes, ((Binary) o).__m_Bytes);
        }

    public int hashCode()
        {
        return Arrays.hashCode(__m_Bytes);
        }

    /**
     * Unsigned lexicographic byte order, then length.
     */
    public int compareTo(Object o)
        {
        return Arrays.compareUnsigned(__m_Bytes, ((Binary) o).__m_Bytes);
        }

    public String toString()
        {
        return "Binary(length=" + __m_Bytes.length + ")";
        }
    }
