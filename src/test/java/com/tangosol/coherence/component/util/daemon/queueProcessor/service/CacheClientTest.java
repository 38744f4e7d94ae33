/*
 * Runs the client side of the distributed cache on an in-JVM cluster. Most tests use two storage
 * members and one storage-disabled member, all from startMembers. Each test gets named caches
 * through ensureCache on one member, changes them, and then checks the result through the other
 * members' views or through each storage member's Storage internals. A small filter, an extractor
 * and a listener supply the queries, the indexes and the event checks. Cache names, rebalancing
 * and event delivery are asynchronous, so the checks that depend on them poll with waitFor.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Binary;
import com.tangosol.util.ClassFilter;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.filter.LimitFilter;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

import static com.tangosol.coherence.component.util.daemon.queueProcessor.service
        .DistributedCache$ConverterFromInternal.fromBinary;
import static com.tangosol.coherence.component.util.daemon.queueProcessor.service
        .DistributedCache$ConverterToInternal.toBinary;
import static org.junit.Assert.*;

/**
 * The client side: caches used from every member, their management, queries, indexes and listeners.
 */
public class CacheClientTest
        extends ClusterTestSupport
    {
    /**
     * Matches the Integer values that the modulus divides; a modulus of 0 throws.
     */
    static class ModFilter
            implements Filter
        {
        /**
         * The divisor that evaluate tests against. A value of 0 makes evaluate throw instead of
         * matching.
         */
        int m_nMod;

        ModFilter(int nMod)
            {
            m_nMod = nMod;
            }

        public boolean evaluate(Object o)
            {
            // Without this check, an Integer % 0 would throw ArithmeticException. The query test
            // expects the IllegalArgumentException thrown here to reach the caller from the
            // storage members.
            if (m_nMod == 0)
                {
                throw new IllegalArgumentException("no modulus");
                }
            // Non-Integer values never match. For example, with a modulus of 2, the value 4
            // matches, while 5 and "s10" do not.
            return o instanceof Integer && ((Integer) o) % m_nMod == 0;
            }
        }

    /**
     * Extracts the value itself; all instances are equal, as index-map keys must be.
     */
    static class Identity
            implements ValueExtractor
        {
        public Object extract(Object o)
            {
            return o;
            }

        /**
         * Equality by class lets a fresh Identity look up, in getIndexMap, the index that a
         * different instance registered, and lets removeIndex remove it.
         */
        public boolean equals(Object o)
            {
            return o instanceof Identity;
            }

        public int hashCode()
            {
            return 1;
            }
        }

    /**
     * Records the events as "id key old new", marked " !" if the source is not the expected one.
     */
    static class Recorder
            implements MapListener
        {
        /**
         * Uses a copy-on-write list because events may be appended on another thread while the
         * test thread polls its size and reads its contents.
         */
        List   m_list = new CopyOnWriteArrayList();
        Object m_oSource;

        Recorder(Object oSource)
            {
            m_oSource = oSource;
            }

        /**
         * Inserts and updates share the delete format. The event id tells the three kinds apart:
         * 1, 2 and 3 in the expected strings.
         */
        public void entryInserted(MapEvent evt)
            {
            entryDeleted(evt);
            }

        public void entryUpdated(MapEvent evt)
            {
            entryDeleted(evt);
            }

        public void entryDeleted(MapEvent evt)
            {
            // For example, inserting "a" under key 3 records "1 3 null a". Any event whose source
            // is not the expected map gets " !" appended, which makes the list comparison fail.
            m_list.add(evt.getId() + " " + evt.getKey() + " " + evt.getOldValue() + " " + evt.getNewValue()
                    + (evt.getSource() == m_oSource ? "" : " !"));
            }
        }

    /**
     * @return two storage members, with the buckets spread over both, and a storage-disabled member
     */
    DistributedCache[] startMembers()
        {
        // Machines 1 and 2 store data, and machine 3 does not. All three use 13 buckets and no
        // backups.
        DistributedCache[] aService = {startMember(1, config(13, 0, true)),
                startMember(2, config(13, 0, true)), startMember(3, config(13, 0, false))};
        // With 13 buckets, each storage member holding at least 6 means they split 6 and 7.
        // Queries and events therefore reach data on both members.
        waitFor(() -> aService[0].calculateThisOwnership(true) >= 6 && aService[1].calculateThisOwnership(true) >= 6);
        return aService;
        }

    static Set names(DistributedCache service)
        {
        // Turns the service's enumeration of cache names into a set, so it can be compared with
        // Set.of.
        return new HashSet(Collections.list(service.getCacheNames()));
        }

    @Test
    public void shouldGiveTheSameAnswersOnEveryMember()
        {
        DistributedCache[] aService = startMembers();
        // The cache is created from the storage-disabled member, so every operation it performs
        // goes to the storage members.
        NamedCache cache = aService[2].ensureCache("c", null);
        // A null loader and the test class's loader are asserted to give the same view. A
        // different loader gets a separate view.
        assertSame(cache, aService[2].ensureCache("c", getClass().getClassLoader()));
        assertNotSame(cache, aService[2].ensureCache("c", new URLClassLoader(new URL[0])));
        // A null name and an empty name both resolve to the same cache, named "Default".
        assertSame(aService[2].ensureCache(null, null), aService[2].ensureCache("", null));
        assertEquals("Default", aService[2].ensureCache(null, null).getCacheName());
        // The member is configured but never started, so ensureCache must fail.
        assertThrows(IllegalStateException.class, () -> newMember(4, config(13, 0, true)).ensureCache("c", null));

        Map mapExpected = new HashMap();
        for (int i = 0; i < 20; i++)
            {
            // Even i gives a String key and odd i an Integer key. Values are Strings every third i
            // and 10*i otherwise. For example, i=3 maps 3 to "v3", and i=4 maps "k4" to 40.
            Object oKey   = i % 2 == 0 ? "k" + i : Integer.valueOf(i);
            Object oValue = i % 3 == 0 ? "v" + i : Integer.valueOf(10 * i);
            mapExpected.put(oKey, oValue);
            assertNull(cache.put(oKey, oValue));
            }
        // Every member, including the storage-disabled one, must see the same contents through its
        // own view.
        for (DistributedCache service : aService)
            {
            Map map = service.ensureCache("c", null);
            assertEquals(mapExpected, map);
            assertEquals(mapExpected.entrySet(), map.entrySet());
            assertEquals(mapExpected.keySet(), map.keySet());
            // Values are compared as sets because the view's value collection has no defined
            // order.
            assertEquals(new HashSet(mapExpected.values()), new HashSet(map.values()));
            assertTrue(map.containsKey(1) && map.containsKey("k0") && !map.containsKey("k1") && !map.isEmpty());
            // The value 10 comes from i=1. "v1" never exists because 1 is not a multiple of 3.
            assertTrue(map.containsValue("v3") && map.containsValue(10) && !map.containsValue("v1"));
            }

        // A write through member 1 returns the old value that member 3 stored. A remove through
        // member 2 then returns that write.
        assertEquals("v3", aService[0].ensureCache("c", null).put(3, "x"));
        assertEquals("x", aService[1].ensureCache("c", null).remove(3));
        assertNull(cache.get(3));
        // The count is 20 puts minus the one removed key.
        assertEquals(19, cache.size());
        aService[1].ensureCache("c", null).clear();
        for (DistributedCache service : aService)
            {
            assertTrue(service.ensureCache("c", null).isEmpty());
            }
        }

    @Test
    public void shouldReleaseAndDestroyCaches()
        {
        DistributedCache[] aService = startMembers();
        NamedCache[]       aCacheB  = new NamedCache[3];
        NamedCache         cacheA   = aService[0].ensureCache("a", null);
        for (int i = 0; i < 3; i++)
            {
            // Cache "b" is ensured on all three members, so its destroy can be checked on each of
            // them.
            aCacheB[i] = aService[i].ensureCache("b", null);
            }
        aCacheB[2].put("k", "v");
        aService[2].ensureCache("c", null);
        for (DistributedCache service : aService)
            {
            // Cache names spread to the other members asynchronously.
            waitFor(() -> names(service).equals(Set.of("a", "b", "c")));
            }

        // Releasing invalidates only this view. The next ensureCache returns a new, working view
        // of the same cache.
        aService[0].releaseCache(cacheA);
        assertThrows(IllegalStateException.class, () -> cacheA.get("k"));
        assertNotSame(cacheA, aService[0].ensureCache("a", null));
        assertTrue(aService[0].ensureCache("a", null).isEmpty());

        // A view belongs to the service that created it. Passing member 1's view to member 2 is
        // rejected, for release and for destroy alike.
        assertThrows(IllegalArgumentException.class, () -> aService[1].releaseCache(aCacheB[0]));
        assertThrows(IllegalArgumentException.class, () -> aService[1].destroyCache(aCacheB[0]));
        // Destroying, unlike releasing, removes "b" on every member. Each member drops the name,
        // deactivates its view and forgets the binary map.
        aService[0].destroyCache(aCacheB[0]);
        for (int i = 0; i < 3; i++)
            {
            DistributedCache         service = aService[i];
            DistributedCache$ViewMap cacheB  = (DistributedCache$ViewMap) aCacheB[i];
            waitFor(() -> names(service).equals(Set.of("a", "c")) && !cacheB.isActive()
                    && !service.getReferencesBinaryMap().containsKey("b"));
            assertThrows(IllegalStateException.class, () -> cacheB.size());
            assertNull(service.getStorage(2));
            }
        }

    @Test
    public void shouldQueryEveryStorageMember()
        {
        DistributedCache[] aService = startMembers();
        NamedCache         cache    = aService[0].ensureCache("q", null);
        Map                mapEven  = new HashMap();
        for (int i = 0; i < 30; i++)
            {
            // Every fifth value is a String, for example 10 to "s10". mapEven keeps the even keys
            // whose values are Integers, so 0, 10 and 20 are left out.
            Object oValue = i % 5 == 0 ? "s" + i : Integer.valueOf(i);
            cache.put(i, oValue);
            if (i % 2 == 0 && oValue instanceof Integer)
                {
                mapEven.put(i, oValue);
                }
            }
        // Both storage members hold part of the data, so a correct query result has to merge
        // answers from both.
        assertTrue(aService[0].getStorage(1).getResourceMap().size() > 0
                && aService[1].getStorage(1).getResourceMap().size() > 0);

        DistributedCache$ViewMap view = (DistributedCache$ViewMap) aService[2].ensureCache("q", null);
        // The filter sees values. For Integer entries the value equals the key, so the match set
        // is the even Integer values in mapEven.
        assertEquals(mapEven.keySet(), view.keySet(new ModFilter(2)));
        assertEquals(mapEven.entrySet(), view.entrySet(new ModFilter(2)));
        // String values sit exactly at the keys divisible by 5.
        assertEquals(Set.of(0, 5, 10, 15, 20, 25), view.keySet(new ClassFilter(String.class)));
        // The exception thrown in evaluate on a storage member must surface as
        // IllegalArgumentException to the querying member.
        assertThrows(IllegalArgumentException.class, () -> view.keySet(new ModFilter(0)));
        }

    @Test
    public void shouldPageThroughTheMatches()
        {
        DistributedCache[]       aService = startMembers();
        DistributedCache$ViewMap view     = (DistributedCache$ViewMap) aService[2].ensureCache("p", null);
        for (int i = 0; i < 13; i++)
            {
            // Keys 0 to 9 hold their own number, and keys 10 to 12 hold "s". That gives 10 Integer
            // matches.
            view.put(i, i < 10 ? Integer.valueOf(i) : "s");
            }
        // Pages of 3 over 10 matches give sizes 3, 3, 3 and 1, then an empty fifth page. nextPage
        // runs in the loop's update step, after each page is checked.
        LimitFilter filter  = new LimitFilter(new ClassFilter(Integer.class), 3);
        Set         setKeys = new HashSet();
        for (int nPage = 0; nPage < 5; nPage++, filter.nextPage())
            {
            Set setPage = view.entrySet(filter);
            assertEquals(new int[] {3, 3, 3, 1, 0}[nPage], setPage.size());
            for (Iterator iter = setPage.iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                assertEquals(entry.getKey(), entry.getValue());
                // add returns false for a key already seen, so any overlap between pages fails the
                // test.
                assertTrue(setKeys.add(entry.getKey()));
                }
            // The cookie must be 10 on every page, including the empty one. That is the same
            // number as the Integer values.
            assertEquals(10, filter.getCookie());
            }
        assertEquals(10, setKeys.size());
        }

    /**
     * Assert that the storage member holds the index (of cache 1) and that it matches its data.
     */
    static void assertIndexed(DistributedCache service)
        {
        // Storage 1 is the only cache these tests create, the one the index was added to.
        DistributedCache$Storage storage     = service.getStorage(1);
        Map                      mapExpected = new HashMap();
        // Builds the inverse of the stored data: each deserialized value maps to the set of binary
        // keys holding it.
        for (Iterator iter = storage.getResourceMap().entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            Object    oValue = fromBinary((Binary) entry.getValue(), null);
            ((Set) mapExpected.computeIfAbsent(oValue, o -> new HashSet())).add(entry.getKey());
            }
        // The index contents must equal this map exactly, so a stale key or a missing key both
        // fail.
        assertEquals(mapExpected,
                ((DistributedCache$Storage$MapIndex) storage.getIndexMap().get(new Identity())).getContents());
        }

    @Test
    public void shouldIndexOnEveryStorageMember()
        {
        DistributedCache[]       aService = startMembers();
        DistributedCache$ViewMap view     = (DistributedCache$ViewMap) aService[2].ensureCache("i", null);
        for (int i = 0; i < 20; i++)
            {
            // Values cycle through v0, v1 and v2, so each indexed value maps to about a third of
            // the keys.
            view.put(i, "v" + i % 3);
            }
        // The index is added after the data, so existing entries must be indexed. The put and
        // remove after it check that later updates are kept too.
        view.addIndex(new Identity(), false, null);
        view.put(20, "v0");
        view.remove(0);
        assertIndexed(aService[0]);
        assertIndexed(aService[1]);

        DistributedCache   late     = startMember(4, config(13, 0, true));
        DistributedCache[] aStorage = {aService[0], aService[1], late};
        // With 13 buckets over three members, this waits until the new member holds at least 3 and
        // the older two hold at most 5 each. It also waits until no transfer is running, so
        // buckets that moved have been indexed by their new owner.
        waitFor(() -> late.calculateThisOwnership(true) >= 3 && aService[0].calculateThisOwnership(true) <= 5
                && aService[1].calculateThisOwnership(true) <= 5 && isSettled(aStorage, false));
        for (DistributedCache service : aStorage)
            {
            assertIndexed(service);
            }

        // A fresh but equal extractor removes the index from every storage member, including the
        // one that joined late.
        view.removeIndex(new Identity());
        for (DistributedCache service : aStorage)
            {
            assertNull(service.getStorage(1).getIndexMap().get(new Identity()));
            }
        }

    @Test
    public void shouldDeliverEventsToListeners()
        {
        DistributedCache[] aService = startMembers();
        ObservableMap      view     = (ObservableMap) aService[2].ensureCache("e", null);
        NamedCache         cache    = aService[0].ensureCache("e", null);
        // Events must name the storage-disabled member's view as their source, even though the
        // writes go through member 1.
        Recorder           recorder = new Recorder(view);
        List               listExpected = new ArrayList();
        Set                setOwners    = new HashSet();
        view.addMapListener(recorder);
        for (int i = 0; i < 8; i++)
            {
            cache.put(i, "a");
            cache.put(i, "b");
            cache.remove(i);
            // Each key yields an insert, an update and a delete, in that order.
            listExpected.addAll(List.of("1 " + i + " null a", "2 " + i + " a b", "3 " + i + " b null"));
            setOwners.add(aService[0].getPrimaryOwner(toBinary(i)));
            }
        // Keys 0 to 7 must be owned by both storage members, so the events arrive from more than
        // one member.
        assertEquals(2, setOwners.size());
        waitFor(() -> recorder.m_list.size() == listExpected.size());
        assertEquals(listExpected, recorder.m_list);

        DistributedCache late = startMember(4, config(13, 0, true));
        waitFor(() -> late.calculateThisOwnership(true) >= 3);
        int nKey = 100;
        // Searches upward from 100 for a key the new member owns. This checks that the listener
        // reaches a member that joined after it was registered.
        while (!late.isPrimaryOwner(toBinary(nKey)))
            {
            nKey++;
            }
        cache.put(nKey, "c");
        String sEvent = "1 " + nKey + " null c";
        waitFor(() -> recorder.m_list.contains(sEvent));

        view.removeMapListener(recorder);
        cache.put(nKey, "d");
        assertEquals(1, cache.size());  // a round trip to every storage member
        for (DistributedCache service : new DistributedCache[] {aService[0], aService[1], late})
            {
            // Removing the listener must clear the listener set on every storage member, including
            // the one that joined late.
            assertTrue(service.getStorage(1).getListenerSet().isEmpty());
            }
        // The only event past the first 24 is the insert of nKey. The later update to "d" must not
        // be recorded.
        assertEquals(listExpected.size() + 1, recorder.m_list.size());
        }

    @Test
    public void shouldMapANegativeHashToAnUnsignedBucket()
        {
        Binary bin = new Binary(new byte[] {-32});
        assertEquals(-1, bin.hashCode());
        // The byte hashes to -1. The bucket must still be non-negative, and 107 is the value
        // asserted.
        assertEquals(107, new DistributedCache().getKeyBucket(bin));
        }

    /**
     * Run the task on another thread after 50 ms.
     */
    static void later(Runnable task)
        {
        new Thread(() ->
            {
            // Parks the thread for 50 ms (50,000,000 ns) before running the task.
            LockSupport.parkNanos(50000000L);
            task.run();
            }).start();
        }

    @Test(timeout = 60000)
    public void shouldRetryAKeyedCallUntilTheOwnerAnswersOrTheServiceStops()
        {
        DistributedCache[] aService = startMembers();
        NamedCache         cache    = aService[2].ensureCache("r", null);
        cache.put(1, "v");
        // Holds the row array that member 3's table uses for key 1's bucket, so writing into it
        // changes that member's routing directly.
        int[] aiOwners = aService[2].getStorageAssignments()[aService[2].getKeyBucket(toBinary(1))];
        int   nOwner   = aiOwners[0];
        // The two storage ids minus the owner give the other storage member. For example, with ids
        // 1 and 2 and owner 2, the result is 1.
        int   nOther   = aService[0].getThisMember().getId() + aService[1].getThisMember().getId() - nOwner;

        // a stale table: the other storage member answers RETRY until the owner is known again
        aiOwners[0] = nOther;
        // The get keeps retrying against the wrong member until the row is restored 50 ms later,
        // then returns "v".
        later(() -> aiOwners[0] = nOwner);
        assertEquals("v", cache.get(1));

        aiOwners[0] = nOther;
        later(() -> aService[2].shutdown());
        // A shutdown during the retries ends the blocked get with IllegalStateException. After
        // that, ensureCache also throws.
        assertThrows(IllegalStateException.class, () -> cache.get(1));
        assertThrows(IllegalStateException.class, () -> aService[2].ensureCache("late"));
        }
    }
