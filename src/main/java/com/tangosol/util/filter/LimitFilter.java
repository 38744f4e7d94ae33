/*
 * Passes evaluate to the wrapped filter, so paging never changes which objects match. The page
 * number, page size and cookie are plain fields. extractPage uses them to slice an already sorted
 * array. Pages count from zero.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.Arrays;

/**
 * Wraps a Filter and pages its results; all state is serialisable.
 */
public class LimitFilter
        implements Filter
    {
    private Filter __m_Filter;
    private int    __m_PageSize;
    private int    __m_Page;
    /**
     * The cookie is stored and returned unchanged; this class never reads it.
     */
    private Object __m_Cookie;

    public LimitFilter(Filter filter, int cPageSize)
        {
        // A page size of zero or below is refused, so every page spans at least one slot.
        if (cPageSize <= 0)
            {
            throw new IllegalArgumentException("Page size must be positive: " + cPageSize);
            }
        __m_Filter   = filter;
        __m_PageSize = cPageSize;
        }

    public Filter getFilter()
        {
        return __m_Filter;
        }

    public int getPageSize()
        {
        return __m_PageSize;
        }

    public int getPage()
        {
        return __m_Page;
        }

    public void setPage(int nPage)
        {
        if (nPage < 0)
            {
            throw new IllegalArgumentException("Negative page: " + nPage);
            }
        __m_Page = nPage;
        }

    public void nextPage()
        {
        // There is no upper bound here; a page past the end yields an empty slice.
        __m_Page++;
        }

    public Object getCookie()
        {
        return __m_Cookie;
        }

    public void setCookie(Object oCookie)
        {
        __m_Cookie = oCookie;
        }

    public boolean evaluate(Object o)
        {
        return __m_Filter.evaluate(o);
        }

    /**
     * @return the current page's slice of the sorted array; empty past the end
     */
    public Object[] extractPage(Object[] aoSorted)
        {
        int  c     = aoSorted.length;
        // The product is computed as a long so that large page numbers cannot overflow int before
        // being clamped to the length.
        long lFrom = Math.min(c, (long) __m_Page * __m_PageSize);
        // Both bounds are at most the length, so the casts are exact. For example, with 25
        // elements and a page size of 10, page 2 gives indices 20 to 25 (five elements) and page 3
        // gives an empty array.
        return Arrays.copyOfRange(aoSorted, (int) lFrom, (int) Math.min(c, lFrom + __m_PageSize));
        }
    }
