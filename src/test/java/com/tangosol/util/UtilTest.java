/*
 * Exercises general utilities. Binary copies its input and orders bytes unsigned, and
 * SparseArray's iterator reaches entries added ahead of it and removes the current one.
 * FilterEnumerator yields only matches, LimitFilter pages through an array, and ObservableHashMap
 * raises one event per change, after the change is made.
 */
package com.tangosol.util;

import com.tangosol.util.filter.LimitFilter;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import static org.junit.Assert.*;

public class UtilTest
    {
    @Test
    public void testBinaryEqualityHashAndOrder()
        {
        byte[]  ab = {1, 2, 3};
        Binary  bin = new Binary(ab);
        // Changing the source array after construction leaves the Binary unchanged, so it holds
        // its own copy.
        ab[0] = 9;
        assertEquals(new Binary(new byte[] {1, 2, 3}), bin);
        assertEquals(Arrays.hashCode(new byte[] {1, 2, 3}), bin.hashCode());
        // 0x80 counts as 128, above 0x7F, so bytes compare unsigned. The prefix {1, 2} sorts
        // before {1, 2, 3}, and {2} sorts after it despite being shorter.
        assertTrue(new Binary(new byte[] {(byte) 0x80}).compareTo(new Binary(new byte[] {0x7F})) > 0);
        assertTrue(new Binary(new byte[] {1, 2}).compareTo(bin) < 0);
        assertTrue(new Binary(new byte[] {2}).compareTo(bin) > 0);
        assertEquals(0, new Binary(new byte[] {1, 2, 3}).compareTo(bin));
        }

    @Test
    public void testSparseArrayIterationWithRemoval()
        {
        SparseArray la = new SparseArray();
        la.set(30, "c");
        la.set(10, "a");
        la.set(20, "b");
        StringBuilder sb = new StringBuilder();
        // Iteration runs in index order 10, 20, 30. The entry set at 40 while on 10 is still
        // reached, and removing 20 through the iterator leaves 30 in place.
        for (LongArray.Iterator iter = (LongArray.Iterator) la.iterator(); iter.hasNext(); )
            {
            sb.append(iter.next()).append(iter.getIndex());
            if (iter.getIndex() == 10)
                {
                la.set(40, "d");
                }
            else if (iter.getIndex() == 20)
                {
                iter.remove();
                }
            }
        assertEquals("a10b20c30d40", sb.toString());
        assertNull(la.get(20));
        assertEquals("c", la.get(30));
        }

    @Test
    public void testFilterEnumerator()
        {
        Enumeration en = new FilterEnumerator(Arrays.asList(1, "a", 2, "b", 3).iterator(),
                new ClassFilter(String.class));
        assertEquals("a", en.nextElement());
        assertEquals("b", en.nextElement());
        assertFalse(en.hasMoreElements());
        assertFalse(new FilterEnumerator(Arrays.asList(1).iterator(),
                new ClassFilter(String.class)).hasMoreElements());
        }

    @Test
    public void testLimitFilterPaging()
        {
        Integer[]   ai     = {0, 1, 2, 3, 4};
        // With a page size of 2 over five items, the pages are [0, 1], [2, 3], [4] and then empty.
        // A page far past the end is also empty.
        LimitFilter filter = new LimitFilter(new ClassFilter(Integer.class), 2);
        assertArrayEquals(new Object[] {0, 1}, filter.extractPage(ai));
        filter.nextPage();
        assertArrayEquals(new Object[] {2, 3}, filter.extractPage(ai));
        filter.nextPage();
        assertArrayEquals(new Object[] {4}, filter.extractPage(ai));
        filter.nextPage();
        assertEquals(0, filter.extractPage(ai).length);
        filter.setPage(Integer.MAX_VALUE);
        assertEquals(0, filter.extractPage(ai).length);
        // evaluate follows the wrapped ClassFilter: an Integer passes and a String does not.
        assertTrue(filter.evaluate(1));
        assertFalse(filter.evaluate("1"));
        }

    @Test
    public void testObservableHashMapEvents()
        {
        final ObservableHashMap map = new ObservableHashMap();
        final StringBuilder     sb  = new StringBuilder();
        map.addMapListener(new MapListener()
            {
            public void entryInserted(MapEvent evt)
                {
                log("I", evt);
                }

            public void entryUpdated(MapEvent evt)
                {
                log("U", evt);
                }

            public void entryDeleted(MapEvent evt)
                {
                log("D", evt);
                }

            private void log(String sMethod, MapEvent evt)
                {
                assertSame(map, evt.getMap());
                // the current value shows the event comes after the change
                sb.append(sMethod).append(evt.getId()).append(evt.getKey()).append(evt.getOldValue())
                  .append(evt.getNewValue()).append(map.get(evt.getKey())).append(' ');
                }
            });
        // The expected log reads: insert k, update k from 1 to 2, nothing for removing the absent
        // x, insert m from putAll, delete k, then clear deletes the remaining m. The event ids 1,
        // 2 and 3 stand for insert, update and delete.
        map.put("k", 1);
        map.put("k", 2);
        map.remove("x");
        Map mapAdd = new TreeMap();
        mapAdd.put("m", 3);
        map.putAll(mapAdd);
        map.remove("k");
        map.clear();
        assertEquals("I1knull11 U2k122 I1mnull33 D3k2nullnull D3m3nullnull ", sb.toString());
        assertTrue(map.isEmpty());
        }
    }
