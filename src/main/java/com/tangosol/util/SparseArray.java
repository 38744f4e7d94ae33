/*
 * Stores values under Long keys in a concurrent skip list, so iteration follows ascending index
 * order, with negative indices first, and reads can run while another thread writes. Null is never
 * stored: setting null removes the index. The iterator wraps the entry iterator and remembers the
 * last entry returned, so getIndex can report that entry's index.
 */
package com.tangosol.util;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A LongArray over a ConcurrentSkipListMap: reads need no lock while another thread writes.
 */
public class SparseArray
        implements LongArray
    {
    private final ConcurrentSkipListMap __m_Map = new ConcurrentSkipListMap();

    public Object get(long lIndex)
        {
        return __m_Map.get(Long.valueOf(lIndex));
        }

    /**
     * Setting null removes the index.
     */
    public Object set(long lIndex, Object oValue)
        {
        // For example, set(5, "a") returns null, then set(5, null) removes the entry and returns
        // "a".
        return oValue == null ? remove(lIndex) : __m_Map.put(Long.valueOf(lIndex), oValue);
        }

    public Object remove(long lIndex)
        {
        return __m_Map.remove(Long.valueOf(lIndex));
        }

    public java.util.Iterator iterator()
        {
        final java.util.Iterator iter = __m_Map.entrySet().iterator();
        return new LongArray.Iterator()
            {
            // Holds the entry last returned by next; it stays null until the first call.
            private Map.Entry __m_Entry;

            public boolean hasNext()
                {
                return iter.hasNext();
                }

            public Object next()
                {
                __m_Entry = (Map.Entry) iter.next();
                return __m_Entry.getValue();
                }

            public long getIndex()
                {
                // Calling getIndex before next throws.
                if (__m_Entry == null)
                    {
                    throw new IllegalStateException();
                    }
                // After remove, this still reports the removed entry's index, because the field is
                // not cleared.
                return ((Long) __m_Entry.getKey()).longValue();
                }

            public void remove()
                {
                iter.remove();
                }
            };
        }

    public void clear()
        {
        __m_Map.clear();
        }
    }
