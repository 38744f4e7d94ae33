/*
 * Exercises the storage side of the distributed cache. A custom backing map manager sees each
 * cache's map created and released, and backups on a second member follow primary writes and
 * removals. Moving or releasing one bucket shifts only that bucket's keys among the primary, index
 * and backup maps. A size-capped buffer map refuses what will not fit, a full backup store fails
 * puts, and a limited query still returns and counts every match. Keys and values are compared in
 * the binary form from toBinary, the form storage holds them in. Some tests run members through
 * the inherited helpers, while others drive a Storage from a DistributedCache that is never
 * started.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.util.BackingMapManagerContext;
import com.tangosol.net.BackingMapManager;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Binary;
import com.tangosol.util.SafeHashMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.filter.LimitFilter;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.tangosol.coherence.component.util.daemon.queueProcessor.service
        .DistributedCache$ConverterToInternal.toBinary;
import static org.junit.Assert.*;

public class StorageTest
        extends ClusterTestSupport
    {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; the buffer map test
     * keeps its file there.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Makes a map per cache name and forgets it on release.
     */
    static class Manager
            implements BackingMapManager
        {
        BackingMapManagerContext m_context;
        /**
         * Maps are registered by cache name, so a test can find the map storage was given and
         * confirm that releasing it removes the entry.
         */
        Map m_mapMaps = new SafeHashMap();

        public void init(BackingMapManagerContext context)
            {
            m_context = context;
            }

        public Map instantiateBackingMap(String sName)
            {
            Map map = new SafeHashMap();
            m_mapMaps.put(sName, map);
            return map;
            }

        public void releaseBackingMap(String sName, Map map)
            {
            // The two-argument remove drops the entry only while the name still maps to this exact
            // map, so releasing a stale map leaves a newer map of the same name in place.
            m_mapMaps.remove(sName, map);
            }
        }

    /**
     * @return the key's value in the backup map of its backup owner (cache id 1), or null
     */
    static Object backupValue(DistributedCache[] aService, Binary binKey)
        {
        // The backup owner comes from member 0's view. Whichever of the two services has that id
        // holds the backup, so index 0 is used if it is member 0 and index 1 otherwise.
        int nOwner = aService[0].getBackupOwners(binKey).getFirstId();
        DistributedCache$Storage storage =
                aService[aService[0].getThisMember().getId() == nOwner ? 0 : 1].getStorage(1);
        // Storage 1 may not exist yet on that member; that case counts as no backup.
        return storage == null ? null : storage.getBackupMap().get(binKey);
        }

    /**
     * Wait until each of the two members owns 6 or 7 of the 13 primaries and backups.
     */
    static void settle(DistributedCache[] aService)
        {
        for (DistributedCache service : aService)
            {
            // With 13 partitions and two members, a 6 and 7 split is the only way for both to
            // reach 6, so this waits for a balanced layout under both the true and the false
            // count.
            waitFor(() -> service.calculateThisOwnership(true) >= 6
                    && service.calculateThisOwnership(false) >= 6);
            }
        }

    @Test
    public void testBackingMapManager()
        {
        Manager          manager = new Manager();
        DistributedCache service = newMember(1, config(13, 0, true));
        // The manager is set before start. Setting it again after start throws
        // IllegalStateException, as checked below.
        service.setBackingMapManager(manager);
        service.start();
        assertSame(service.getBackingMapContext(), manager.m_context);
        assertSame(manager, manager.m_context.getManager());

        // The put lands, in binary form, in the manager's map for cache "a", and that same map is
        // the resource map of storage 1.
        service.ensureCache("a", null).put("k", "v");
        Map map = (Map) manager.m_mapMaps.get("a");
        assertEquals(1, manager.m_mapMaps.size());
        assertEquals(toBinary("v"), map.get(toBinary("k")));
        assertSame(map, service.getStorage(1).getResourceMap());
        assertThrows(IllegalStateException.class, () -> service.setBackingMapManager(manager));

        // Shutdown releases the backing map, which empties the manager's registry.
        service.shutdown();
        assertTrue(manager.m_mapMaps.isEmpty());
        }

    @Test
    public void testBackupWrites()
        {
        DistributedCache[] aService = {startMember(1, config(13, 1, true)),
                                       startMember(2, config(13, 1, true))};
        settle(aService);
        Map cache = aService[0].ensureCache("c", null);
        // The second put returns the old value "v1", and the backup on the other member already
        // holds "v2" when put returns. A remove clears the backup as well.
        cache.put("k", "v1");
        assertEquals("v1", cache.put("k", "v2"));
        assertEquals(toBinary("v2"), backupValue(aService, toBinary("k")));
        cache.remove("k");
        assertNull(backupValue(aService, toBinary("k")));
        }

    @Test
    public void testBucketMovesAndReleasesKeepOtherBuckets()
        {
        // This service is never started; it only supplies the key-to-bucket mapping and a storage
        // with cache id 1.
        DistributedCache         service   = new DistributedCache();
        DistributedCache$Storage storage   = service.ensureStorage(1);
        // The identity extractor indexes each value as itself, so the index contents map each
        // value to the set of keys holding it.
        ValueExtractor           extractor = o -> o;
        storage.addIndex(extractor, true, null);
        Set setIn   = new HashSet();
        Set setOut  = new HashSet();
        // Keys in the same bucket as key 0 go to setIn, and all others go to setOut.
        int iBucket = service.getKeyBucket(toBinary(0));
        for (int i = 0; i < 20; i++)
            {
            Binary binKey = toBinary(i);
            storage.put(binKey, toBinary(i));
            (service.getKeyBucket(binKey) == iBucket ? setIn : setOut).add(binKey);
            }
        Set setAll   = new HashSet(storage.getResourceMap().keySet());
        Map mapIndex = ((DistributedCache$Storage$MapIndex)
                storage.getIndexMap().get(extractor)).getContents();

        // Moving the bucket with true takes its keys out of the primary map and index and puts
        // them in the backup map. Moving it with false brings them back, restoring the index and
        // emptying the backups.
        storage.moveBucket(iBucket, true);
        assertKeys(setOut, storage, setIn);
        storage.moveBucket(iBucket, false);
        assertKeys(setAll, storage, new HashSet());
        assertEquals(toBinary(0), storage.getResourceMap().get(toBinary(0)));
        assertEquals(0, ((Map.Entry) mapIndex.entrySet().iterator().next()).getKey());

        // Releasing with true drops the bucket's primaries without backing them up.
        storage.releaseBucket(iBucket, true);
        assertKeys(setOut, storage, new HashSet());
        // First every remaining primary is backed up. Releasing a different bucket with false then
        // removes only that bucket's backups, and the other buckets' backups stay.
        storage.insertBackup((Map.Entry[]) storage.getResourceMap().entrySet().toArray(new Map.Entry[0]));
        int iOther = service.getKeyBucket(toBinary(1));
        storage.releaseBucket(iOther, false);
        setOut.removeIf(o -> service.getKeyBucket((Binary) o) == iOther);
        assertEquals(setOut, storage.getBackupMap().keySet());
        }

    /**
     * Assert the primary (and indexed) keys and the backup keys.
     */
    private static void assertKeys(Set setPrimary, DistributedCache$Storage storage, Set setBackup)
        {
        Set setIndexed = new HashSet();
        // Collects every key from the storage's first index, the only one these tests add.
        for (Object o : ((DistributedCache$Storage$MapIndex)
                storage.getIndexMap().values().iterator().next()).getContents().values())
            {
            setIndexed.addAll((Set) o);
            }
        assertEquals(setPrimary, storage.getResourceMap().keySet());
        assertEquals(setPrimary, setIndexed);
        assertEquals(setBackup, storage.getBackupMap().keySet());
        }

    @Test
    public void testBufferMapGrowsUpToMaximum() throws Exception
        {
        File dir = m_folder.newFolder();
        DistributedCache$Storage$BufferMap map = new DistributedCache$Storage$BufferMap(16, 64, dir);
        // Three 20-byte values take 60 bytes, within the 64-byte limit, and their first bytes 0, 1
        // and 2 tell them apart.
        for (int i = 0; i < 3; i++)
            {
            byte[] ab = new byte[20];
            ab[0] = (byte) i;
            map.put(i, new Binary(ab));
            }
        map.put(0, map.get(1));  // fits only once the old value's bytes are reclaimed
        // A fourth 20-byte value would bring the total to 80 bytes, past 64, so the put is refused
        // and the map keeps its 3 entries unchanged.
        assertThrows(IllegalStateException.class, () -> map.put(3, map.get(1)));

        assertEquals(3, map.size());
        assertEquals(map.get(1), map.get(0));
        assertEquals(2, ((Binary) map.get(2)).toByteArray()[0]);
        // The map keeps its data in one file in the folder, and release deletes that file.
        assertEquals(1, dir.list().length);
        map.release();
        assertEquals(0, dir.list().length);
        }

    /**
     * The timeout fails the test if the transfers never finish, instead of leaving it hanging.
     */
    @Test(timeout = 60000)
    public void testFullBackupStorageFailsThePutAndEndsTheTransfers()
        {
        XmlElement xml       = config(7, 1, true);
        XmlElement xmlBackup = xml.addElement("backup-storage");
        xmlBackup.addElement("type").setString("off-heap");
        // Seven partitions each have one backup, kept in an off-heap store whose maximum-size is
        // 1.
        xmlBackup.addElement("maximum-size").setInt(1);
        DistributedCache service1 = startMember(1, xml);
        Map    cache = service1.ensureCache("c", null);
        byte[] ab    = new byte[300000];
        // All twelve puts happen while member 1 is alone, so no backups are written yet.
        for (int i = 0; i < 12; i++)
            {
            cache.put(i, ab);
            }

        // the 3.6 MB do not fit in the 1 MB backups: what does not fit is refused or dropped,
        // and a put whose backup does not fit fails
        DistributedCache service2 = startMember(2, xml);
        // The wait needs member 2 to own at least 3 of the 7 primaries and both transfer counts to
        // reach 0, which shows the transfers end even though not every backup fits.
        waitFor(() -> service2.calculateThisOwnership(true) >= 3
                && service1.getTransferCount() == 0 && service2.getTransferCount() == 0);
        assertThrows(IllegalStateException.class, () ->
            {
            // With the backup store full, at least one of these puts must throw, and the loop
            // stops at the first one that does.
            for (int i = 12; i < 24; i++)
                {
                cache.put(i, ab);
                }
            });
        }

    @Test
    public void testQueryWithLimitFilterCountsAllMatches()
        {
        DistributedCache$Storage storage = new DistributedCache().ensureStorage(1);
        for (int i = 0; i < 10; i++)
            {
            storage.put(toBinary(i), toBinary(i));
            }
        // The limit of 2 is only a page size: the query with true still returns all 4 matches, 0
        // to 3, and leaves that count in the filter's cookie.
        LimitFilter filter = new LimitFilter(o -> ((Integer) o) < 4, 2);
        assertEquals(4, storage.query(filter, true).length);
        assertEquals(4, filter.getCookie());
        }
    }
