package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.util.Binary;
import com.tangosol.util.ValueExtractor;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An index of a cache on a storage member: the keys by the value extracted from their values.
 * Extractors are the keys of the storage's index map, so they should implement equals and hashCode.
 */
public class DistributedCache$Storage$MapIndex
    {
    private final ClassLoader    __m_ClassLoader;
    private final Comparator     __m_Comparator;
    private final Map            __m_Contents;
    private final ValueExtractor __m_Extractor;
    private final boolean        __m_Ordered;

    /**
     * @param comparator  the order of an ordered index; null for the natural order
     * @param loader      the ClassLoader the values are deserialized with
     */
    public DistributedCache$Storage$MapIndex(ValueExtractor extractor, boolean fOrdered,
            Comparator comparator, ClassLoader loader)
        {
        __m_Extractor   = extractor;
        __m_Ordered     = fOrdered;
        __m_Comparator  = comparator;
        __m_ClassLoader = loader;
        __m_Contents    = fOrdered ? new TreeMap(comparator) : new HashMap();
        }

    public boolean isOrdered()
        {
        return __m_Ordered;
        }

    public Comparator getComparator()
        {
        return __m_Comparator;
        }

    /**
     * @return the Sets of Binary keys by extracted value, sorted if ordered
     */
    public Map getContents()
        {
        return __m_Contents;
        }

    /**
     * Move the key from the old value's entry to the new value's; null stands for absent.
     */
    public void update(Binary binKey, Binary binOld, Binary binNew)
        {
        Map map = __m_Contents;
        if (binOld != null)
            {
            Object oOld    = extract(binOld);
            Set    setKeys = (Set) map.get(oOld);
            setKeys.remove(binKey);
            if (setKeys.isEmpty())
                {
                map.remove(oOld);
                }
            }
        if (binNew != null)
            {
            Object oNew    = extract(binNew);
            Set    setKeys = (Set) map.get(oNew);
            if (setKeys == null)
                {
                map.put(oNew, setKeys = new HashSet());
                }
            setKeys.add(binKey);
            }
        }

    protected Object extract(Binary bin)
        {
        return __m_Extractor.extract(
                DistributedCache$ConverterFromInternal.fromBinary(bin, __m_ClassLoader));
        }
    }
