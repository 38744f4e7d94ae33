package com.tangosol.coherence.component.util;

import com.tangosol.util.SparseArray;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A SparseArray whose add hands out ever growing indexes, starting at 1.
 */
public class WindowedArray
        extends SparseArray
    {
    private final AtomicLong __m_LastIndex = new AtomicLong();

    /**
     * @return the index the object was added at
     */
    public long add(Object o)
        {
        long lIndex = __m_LastIndex.incrementAndGet();
        set(lIndex, o);
        return lIndex;
        }
    }
