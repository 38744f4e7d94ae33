/*
 * Reads one element ahead. It fetches the next accepted element in the constructor and after each
 * nextElement, so hasMoreElements answers from a cached flag without touching the iterator. Each
 * element is evaluated once, in the iterator's order. The underlying iterator therefore always
 * sits just past the match that will be returned next.
 */
package com.tangosol.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an Iterator that a Filter accepts, one match ahead.
 */
public class FilterEnumerator
        implements Enumeration
    {
    private Iterator __m_Iterator;
    private Filter   __m_Filter;
    private boolean  __m_HasNext;
    private Object   __m_Next;

    public FilterEnumerator(Iterator iter, Filter filter)
        {
        __m_Iterator = iter;
        __m_Filter   = filter;
        // This must run here so that hasMoreElements is correct before the first nextElement call.
        advance();
        }

    public boolean hasMoreElements()
        {
        return __m_HasNext;
        }

    public Object nextElement()
        {
        if (!__m_HasNext)
            {
            throw new NoSuchElementException();
            }
        // Saved before advance overwrites the cached element.
        Object o = __m_Next;
        advance();
        return o;
        }

    /**
     * Fetch the next accepted element, if any.
     */
    private void advance()
        {
        while (__m_Iterator.hasNext())
            {
            Object o = __m_Iterator.next();
            if (__m_Filter.evaluate(o))
                {
                __m_Next    = o;
                __m_HasNext = true;
                return;
                }
            }
        // Drops the reference once the iterator is exhausted, so it is not kept alive.
        __m_Next    = null;
        __m_HasNext = false;
        }
    }
