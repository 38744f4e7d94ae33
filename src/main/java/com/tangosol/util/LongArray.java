package com.tangosol.util;

/**
 * An array of objects indexed by long, safe for reads concurrent with a
 * (locked) writer.
 */
public interface LongArray
    {
    public Object get(long lIndex);

    /**
     * @return the value previously held at the index, or null
     */
    public Object set(long lIndex, Object oValue);

    /**
     * @return the value removed, or null
     */
    public Object remove(long lIndex);

    /**
     * @return an iterator of the values in index order; it is a LongArray.Iterator
     */
    public java.util.Iterator iterator();

    public void clear();

    /**
     * An iterator of the values that also tells the index of the last value returned.
     */
    public interface Iterator
            extends java.util.Iterator
        {
        public long getIndex();
        }
    }
