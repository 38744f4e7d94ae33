/*
 * Holds one cache's data on a storage member: primary entries in a resource map made lazily by the
 * backing map manager (or a SafeHashMap without one), backup entries in a map whose kind follows
 * the service's backup type, indexes keyed by extractor, and the members listening. Each change
 * this class makes to the primary map goes through update, which writes the resource map and then
 * moves the key in every MapIndex. put and remove add a MapEvent, which dispatch sends to the
 * listeners. Bucket moves and releases pick their keys with collectKeys, using the service's
 * getKeyBucket. invalidate hands the resource map back to the manager and releases a buffer-backed
 * backup map.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.net.BackingMapManager;
import com.tangosol.util.Binary;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.SafeHashMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.filter.LimitFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The data of one cache on a storage member: the primary entries (resource
 * map), the backup entries, the indexes and the members listening to it.
 */
public class DistributedCache$Storage
        extends Component
    {
    /**
     * Compared with the service's getBackupType in getBackupMap: ONHEAP gives a SafeHashMap,
     * OFFHEAP a BufferMap with a null directory, and any other value a BufferMap backed by a
     * directory.
     */
    public static final int BACKUP_ONHEAP  = 0;
    public static final int BACKUP_OFFHEAP = 1;
    public static final int BACKUP_FILE    = 2;

    private Map     __m_BackupMap;
    private long    __m_CacheId;
    private String  __m_CacheName;
    private Map     __m_IndexMap;
    /**
     * Final and never null; dispatch copies it into each message rather than handing it out.
     */
    private final MemberSet __m_ListenerSet = new MemberSet();
    private Map     __m_ResourceMap;
    /**
     * Starts true and only invalidate clears it; isValid is the only reader here.
     */
    private boolean __m_Valid = true;

    public DistributedCache$Storage(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, fInitialize);
        }

    public static Class get_CLASS()
        {
        return DistributedCache$Storage.class;
        }

    protected DistributedCache getService()
        {
        return (DistributedCache) get_Parent();
        }

    public long getCacheId()
        {
        return __m_CacheId;
        }

    public void setCacheId(long lCacheId)
        {
        __m_CacheId = lCacheId;
        }

    public String getCacheName()
        {
        return __m_CacheName;
        }

    public void setCacheName(String sName)
        {
        __m_CacheName = sName;
        }

    /**
     * @return the MapIndex by ValueExtractor, or null before the first addIndex
     */
    public Map getIndexMap()
        {
        return __m_IndexMap;
        }

    /**
     * @return the members listening to this cache
     */
    public MemberSet getListenerSet()
        {
        return __m_ListenerSet;
        }

    public boolean isValid()
        {
        return __m_Valid;
        }

    /**
     * Release the resource map to the manager and the backup storage.
     */
    public synchronized void invalidate()
        {
        __m_Valid = false;

        BackingMapManager manager = getService().getBackingMapManager();
        // If getResourceMap was never called there is nothing to release; without a manager the
        // map is a plain SafeHashMap that needs no release.
        if (manager != null && __m_ResourceMap != null)
            {
            manager.releaseBackingMap(getCacheName(), __m_ResourceMap);
            }
        // The instanceof test is false for an on-heap SafeHashMap and for a backup map never
        // created, so only a BufferMap is released.
        if (__m_BackupMap instanceof DistributedCache$Storage$BufferMap)
            {
            ((DistributedCache$Storage$BufferMap) __m_BackupMap).release();
            }
        }

    /**
     * @return the primary entries (Binary to Binary)
     */
    public synchronized Map getResourceMap()
        {
        Map map = __m_ResourceMap;
        // Created on first use; the method is synchronized, so concurrent first calls still build
        // just one map.
        if (map == null)
            {
            BackingMapManager manager = getService().getBackingMapManager();
            __m_ResourceMap = map = manager == null ? new SafeHashMap()
                    : manager.instantiateBackingMap(getCacheName());
            }
        return map;
        }

    /**
     * @return the backup entries, held as the service's backup type says
     */
    public synchronized Map getBackupMap()
        {
        Map map = __m_BackupMap;
        if (map == null)
            {
            DistributedCache service = getService();
            int              nType   = service.getBackupType();
            File             dir     = service.getBackupDir();
            // Example: type BACKUP_FILE with no backup dir gives a BufferMap under java.io.tmpdir;
            // BACKUP_OFFHEAP passes a null directory; a type of 3 also falls through to the file
            // case.
            __m_BackupMap = map = nType == BACKUP_ONHEAP ? new SafeHashMap()
                    : new DistributedCache$Storage$BufferMap(service.getBackupInitSize(),
                        service.getBackupMaxSize(), nType == BACKUP_OFFHEAP ? null
                        : dir == null ? new File(System.getProperty("java.io.tmpdir")) : dir);
            }
        return map;
        }

    /**
     * Store the value and tell the listeners.
     *
     * @return the old value
     */
    public Binary put(Binary binKey, Binary binValue)
        {
        // update returns the value it replaced, so a null here means the key was new and the event
        // is ENTRY_INSERTED.
        Binary binOld = update(binKey, binValue);
        dispatch(binOld == null ? MapEvent.ENTRY_INSERTED : MapEvent.ENTRY_UPDATED,
                binKey, binOld, binValue);
        return binOld;
        }

    /**
     * Remove the key and tell the listeners if it was present.
     *
     * @return the old value
     */
    public Binary remove(Binary binKey)
        {
        Binary binOld = update(binKey, null);
        // Removing an absent key returns null and sends no event.
        if (binOld != null)
            {
            dispatch(MapEvent.ENTRY_DELETED, binKey, binOld, null);
            }
        return binOld;
        }

    public void clear()
        {
        // Keys are copied to an array first because each remove changes the resource map being
        // read; every removed entry sends its own ENTRY_DELETED.
        Object[] aoKey = getResourceMap().keySet().toArray();
        for (int i = 0; i < aoKey.length; i++)
            {
            remove((Binary) aoKey[i]);
            }
        }

    /**
     * Move the bucket's entries from the resource map to the backup map (fPrimary) or back.
     */
    public void moveBucket(int iBucket, boolean fPrimary)
        {
        Map  mapBackup = getBackupMap();
        Map  mapFrom   = fPrimary ? getResourceMap() : mapBackup;
        // Keys are gathered before the loop because the loop changes mapFrom.
        List listKeys  = collectKeys(mapFrom, iBucket);
        for (int i = 0, c = listKeys.size(); i < c; i++)
            {
            Binary binKey   = (Binary) listKeys.get(i);
            Binary binValue = (Binary) mapFrom.get(binKey);
            // No events are sent in either direction, unlike put and remove; each entry is written
            // to the target before it is taken from the source, so it is in at least one map at
            // every step.
            if (fPrimary)
                {
                mapBackup.put(binKey, binValue);
                // Going through update also takes the key out of every index.
                update(binKey, null);
                }
            else
                {
                // Puts the value into the resource map and every index before the backup copy is
                // dropped.
                update(binKey, binValue);
                mapBackup.remove(binKey);
                }
            }
        }

    /**
     * Drop the bucket's entries from the resource map (fPrimary) or the backup map.
     */
    public void releaseBucket(int iBucket, boolean fPrimary)
        {
        Map  map      = fPrimary ? getResourceMap() : getBackupMap();
        List listKeys = collectKeys(map, iBucket);
        for (int i = 0, c = listKeys.size(); i < c; i++)
            {
            // Primary keys go through update so the indexes lose them; backup entries are not
            // indexed and are removed directly. No events are sent.
            if (fPrimary)
                {
                update((Binary) listKeys.get(i), null);
                }
            else
                {
                map.remove(listKeys.get(i));
                }
            }
        }

    public void insertPrimary(List listEntry)
        {
        // Each entry goes through update so the indexes stay in step; keys and values must be
        // Binary, and no events are sent.
        for (int i = 0, c = listEntry.size(); i < c; i++)
            {
            Map.Entry entry = (Map.Entry) listEntry.get(i);
            update((Binary) entry.getKey(), (Binary) entry.getValue());
            }
        }

    public void insertBackup(Map.Entry[] aEntry)
        {
        // Written straight to the backup map with no index work; a later entry with the same key
        // overwrites an earlier one.
        Map map = getBackupMap();
        for (int i = 0; i < aEntry.length; i++)
            {
            map.put(aEntry[i].getKey(), aEntry[i].getValue());
            }
        }

    /**
     * Index the resource map by the extractor unless it is indexed already.
     */
    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        Map mapIndex = __m_IndexMap;
        if (mapIndex == null)
            {
            __m_IndexMap = mapIndex = new SafeHashMap();
            }
        // An equal extractor already present makes this a no-op, even if fOrdered or the
        // comparator differ.
        if (!mapIndex.containsKey(extractor))
            {
            DistributedCache$Storage$MapIndex index = new DistributedCache$Storage$MapIndex(
                    extractor, fOrdered, comparator, getService().getClass().getClassLoader());
            // Built from the current primary entries with a null old value, so each key is only
            // added.
            for (Iterator iter = getResourceMap().entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                index.update((Binary) entry.getKey(), null, (Binary) entry.getValue());
                }
            // Registered after it is filled, so update does not touch the index while it is being
            // built.
            mapIndex.put(extractor, index);
            }
        }

    public void removeIndex(ValueExtractor extractor)
        {
        // Before the first addIndex there is no index map and this does nothing.
        if (__m_IndexMap != null)
            {
            __m_IndexMap.remove(extractor);
            }
        }

    /**
     * Evaluate the filter (null matches all; a LimitFilter's wrapped filter, whose cookie is
     * set to the Integer count of matches) against every primary value.
     *
     * @return all matching Binary keys, or BinaryEntry objects with conversion active
     */
    public Object[] query(Filter filter, boolean fKeysOnly)
        {
        // A LimitFilter is not paged here: its wrapped filter is tested against every entry and
        // all matches are returned.
        Filter      filterTest = filter instanceof LimitFilter
                ? ((LimitFilter) filter).getFilter() : filter;
        ClassLoader loader     = getService().getClass().getClassLoader();
        List        listResult = new ArrayList();
        for (Iterator iter = getResourceMap().entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry    = (Map.Entry) iter.next();
            Binary    binKey   = (Binary) entry.getKey();
            Binary    binValue = (Binary) entry.getValue();
            // A null filter matches every entry; values are deserialized with the service class's
            // ClassLoader.
            if (filterTest == null || filterTest.evaluate(
                    DistributedCache$ConverterFromInternal.fromBinary(binValue, loader)))
                {
                listResult.add(fKeysOnly ? binKey
                        : new DistributedCache$Storage$BinaryEntry(binKey, binValue, loader));
                }
            }
        // Example: 3 matching entries set the cookie to Integer 3.
        if (filter instanceof LimitFilter)
            {
            ((LimitFilter) filter).setCookie(Integer.valueOf(listResult.size()));
            }
        return listResult.toArray();
        }

    /**
     * Store the value (remove the key if null) in the resource map and update the indexes.
     *
     * @return the old value
     */
    protected Binary update(Binary binKey, Binary binValue)
        {
        Map    map    = getResourceMap();
        // A null value means removal. The return is the replaced Binary, or null if the key was
        // absent.
        Binary binOld = (Binary) (binValue == null
                ? map.remove(binKey) : map.put(binKey, binValue));
        // Example: key K changing from V1 to V2 makes each index drop K from the set of
        // extract(V1) and add it to the set of extract(V2); removing an absent key leaves the
        // indexes untouched.
        if (__m_IndexMap != null)
            {
            for (Iterator iter = __m_IndexMap.values().iterator(); iter.hasNext(); )
                {
                ((DistributedCache$Storage$MapIndex) iter.next()).update(binKey, binOld, binValue);
                }
            }
        return binOld;
        }

    /**
     * @return the map's keys that fall in the bucket
     */
    protected List collectKeys(Map map, int iBucket)
        {
        DistributedCache service  = getService();
        List             listKeys = new ArrayList();
        for (Iterator iter = map.keySet().iterator(); iter.hasNext(); )
            {
            Binary binKey = (Binary) iter.next();
            // The service's getKeyBucket decides the bucket; the list keeps the map's iteration
            // order.
            if (service.getKeyBucket(binKey) == iBucket)
                {
                listKeys.add(binKey);
                }
            }
        return listKeys;
        }

    /**
     * Send the change to the members listening to this cache.
     */
    protected void dispatch(int nId, Binary binKey, Binary binOld, Binary binNew)
        {
        // With no listeners no message is built or sent.
        if (!__m_ListenerSet.isEmpty())
            {
            DistributedCache          service = getService();
            DistributedCache$MapEvent msg     = (DistributedCache$MapEvent)
                    service.instantiateMessage("MapEvent");
            MemberSet                 setTo   = new MemberSet();
            // A copy, so later changes to the listener set do not alter this message's recipients.
            setTo.addAll(__m_ListenerSet);
            msg.setToMemberSet(setTo);
            msg.setCacheId(getCacheId());
            msg.setCacheName(getCacheName());
            msg.setEventId(nId);
            msg.setKey(binKey);
            msg.setOldValue(binOld);
            msg.setNewValue(binNew);
            service.send(msg);
            }
        }
    }
